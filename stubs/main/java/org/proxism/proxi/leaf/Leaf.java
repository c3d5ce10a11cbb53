// Stand-in for the Leaf proxy core, a native library: run prints and keeps the config, and
// blocks until stop.
package org.proxism.proxi.leaf;

import java.util.concurrent.Semaphore;

public final class Leaf {
    public static volatile String config;
    private static final Semaphore stops = new Semaphore(0);

    public static void run(String config, int runtimeId, int threads) {
        Leaf.config = config;
        System.out.println("leaf: run " + config);
        stops.acquireUninterruptibly();
    }

    public static void stop() {
        stops.release();
    }
}
