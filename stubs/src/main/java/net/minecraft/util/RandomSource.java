// Stand-in for the game's net.minecraft.util.RandomSource: a seeded random, backed by java.util.Random.
// Unseeded ones take their seeds from one fixed sequence, so that a run repeats itself.
package net.minecraft.util;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public interface RandomSource {
    AtomicLong SEEDS = new AtomicLong(8682522807148012L);

    /**
     * Seeds repeat on every run here; the game mixes System.nanoTime() into the seed of an
     * unseeded source, so those differ from run to run.
     */
    static RandomSource create() {
        return create(SEEDS.getAndAdd(181783497276652981L));
    }

    static RandomSource create(long seed) {
        return new JavaRandom(seed);
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int min, int maxExclusive) {
        return min >= maxExclusive ? min : min + nextInt(maxExclusive - min);
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default double triangle(double mode, double deviation) {
        return mode + deviation * (nextDouble() - nextDouble());
    }

    default RandomSource fork() {
        return create(nextLong());
    }

    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
