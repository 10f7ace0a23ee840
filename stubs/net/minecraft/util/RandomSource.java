// Stand-in for Minecraft's net.minecraft.util.RandomSource: a seeded random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    // create()
    static RandomSource m_216327_() {
        return new Seeded(new Random().nextLong());
    }

    // setSeed
    void m_188584_(long seed);

    // nextInt(bound)
    int m_188503_(int bound);

    // nextLong
    long m_188505_();

    // nextBoolean
    boolean m_188499_();

    // nextFloat
    float m_188501_();

    // nextDouble
    double m_188500_();

    // Mojang names used by a few mod files
    default int nextInt(int bound) {
        return m_188503_(bound);
    }

    default float nextFloat() {
        return m_188501_();
    }

    default double nextDouble() {
        return m_188500_();
    }

    default boolean nextBoolean() {
        return m_188499_();
    }

    final class Seeded implements RandomSource {
        private final Random random;

        Seeded(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }
    }
}
