// Stand-in for the game's net.minecraft.client.DeltaTracker: how far the frame is between two ticks.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's tracker; the host sets the partial tick before each frame. */
    final class Timer implements DeltaTracker {
        private float partialTick;

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
