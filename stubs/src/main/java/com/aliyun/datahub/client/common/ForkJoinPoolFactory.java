package com.aliyun.datahub.client.common;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * Stand-in for the streaming service client's pool maker: a pool whose threads carry the name.
 */
public class ForkJoinPoolFactory {
    public static ForkJoinPool getPool(int parallelism, String name) {
        return new ForkJoinPool(parallelism, pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName(name + "-" + thread.getPoolIndex());
            return thread;
        }, null, false);
    }
}
