package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import n9.m_2;

public final class ThreadLocalRandomSource extends r9.a_2 {
    @Override
    public Random c() {
        // Looked up on each call, so the generator returned belongs to the calling thread.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        m_2.d(random, "current()");
        return random;
    }
}
