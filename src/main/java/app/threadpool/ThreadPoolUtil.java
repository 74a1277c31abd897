/*
 * Keeps a static registry of ThreadPoolExecutors keyed by string, so callers share a pool by
 * passing the same key. Creation and shutdown go through synchronized methods that guard the plain
 * HashMap. After shutdownThreadPool removes a key, the next request for it builds a new pool.
 */
package app.threadpool;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolUtil {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int MAX_POOL_SIZE = (CPU_COUNT * 2 + 1);

    public static HashMap<String, ThreadPoolExecutor> executors = new HashMap<String, ThreadPoolExecutor>();

    /**
     * 获取单线程的任务池。
     * <p/>
     * 线程池配置信息：核心线程数：1；最大线程数：1；线程最大空闲时间：1秒；等待队列：2
     * @param key  线程池的key，不能空，如果key相同，则同一个线程池，否则不同线程池。
     * @return 返回一个单线程的线程池
     */
    public static ThreadPoolExecutor getSingleThreadPool(String key) {
        // Core 1, max 1, queue 2 means one running task plus two waiting; a fourth concurrent
        // submission is rejected by the executor's default abort policy.
        return createThreadPool(key, 1, 1, 2, 1L);
    }

    /**
     * 获取线程池。
     * <p/>
     * 线程池配置信息：核心线程数：maxThreadSize；最大线程数：maxThreadSize + 1；线程最大空闲时间：1秒；
     * 等待队列：(int)(maxThreadSize * 1.5)
     * @param key  线程池的key，不能空，如果key相同，则同一个线程池，否则不同线程池。
     * @param maxThreadSize 核心线程数；如果相同key的线程池已经存在，则本参数无效。
     * @return 返回一个线程池
     */
    public static ThreadPoolExecutor getThreadPool(String key, int maxThreadSize) {
        // For maxThreadSize 4: core 4, max 5, queue (int)6.0 = 6, and a fifth thread is added only
        // when the queue is full. maxThreadSize 0 gives queue capacity 0, which
        // LinkedBlockingQueue rejects with IllegalArgumentException.
        return createThreadPool(key, maxThreadSize, maxThreadSize + 1, (int)(maxThreadSize * 1.5), 1L);
    }

    /**
     * 创建线程池
     *
     * @param key key不能空，如果key相同，则同一个线程池，否则不同线程池。
     * @param coreSize 核心线程数；如果相同key的线程池已经存在，则本参数无效。
     * @param maxThreadSize 最大线程数；如果相同key的线程池已经存在，则本参数无效。
     * @param workQueueSize 等待队列
     * @param aliveTimeSecond 线程最大空闲时间，秒
     * @return 返回一个线程池
     */
    private static synchronized ThreadPoolExecutor createThreadPool(String key, int coreSize, int maxThreadSize, int workQueueSize, long aliveTimeSecond) {
        ThreadPoolExecutor executor = executors.get(key);
        // Sizes from the first call for a key win; later calls with other sizes get the existing
        // pool.
        if (executor == null) {
            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(workQueueSize);
            executor = new ThreadPoolExecutor(coreSize, maxThreadSize, aliveTimeSecond, TimeUnit.SECONDS, workQueue);
            // Core threads also exit after aliveTimeSecond idle, so an unused pool holds no
            // threads.
            executor.allowCoreThreadTimeOut(true);
            executors.put(key, executor);
        }

        return executor;
    }

    public static synchronized void shutdownThreadPool(String key) {
        shutdownThreadPoolByKey(key, executors.get(key));
    }

    public static synchronized void shutdownThreadPoolByKey(String key, ThreadPoolExecutor executor) {
        try {
            Log.i("DownloadUtil", "shutdownThreadPool, key = " + key);
            if (executor != null) {
                // shutdown lets running and queued tasks finish but refuses new ones.
                executor.shutdown();
            }

            if (executors.containsKey(key)) {
                Log.i("DownloadUtil", "shutdownThreadPool, removed = " + executors.remove(key));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void executeSingleThread(String subTag, Runnable task) {
        try {
            ThreadPoolExecutor executor = getSingleThreadPool(subTag);
            executor.execute(task);
            Log.d("ThreadPoolUtil", "singleThreadPoolExecute, getPoolSize=" + executor.getPoolSize());
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("ThreadPoolUtil", "singleThreadPoolExecute, Exception=" + e);
        }
    }
}
