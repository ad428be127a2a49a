// Stand-in for the game's net.minecraft.world.entity.raid.Raid: a raid's progress as the host sets
// it (ServerLevel keeps raids by their centre).
package net.minecraft.world.entity.raid;

public class Raid {
    private int groupsSpawned;
    /**
     * Never changed here, unlike the game's raid: status stays ONGOING and groups stay at 0.
     */
    private Status status = Status.ONGOING;

    public int getGroupsSpawned() {
        return groupsSpawned;
    }

    public boolean isActive() {
        return status == Status.ONGOING;
    }

    public boolean isOver() {
        return status == Status.VICTORY || status == Status.LOSS || status == Status.STOPPED;
    }

    public boolean isLoss() {
        return status == Status.LOSS;
    }

    public enum Status {
        ONGOING,
        VICTORY,
        LOSS,
        STOPPED
    }
}
