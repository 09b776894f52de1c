/*
 * Creates or reuses named DtpExecutor thread pools for the application. Every overload funnels
 * into the four-argument createThreadPool, which fills null or blank arguments with defaults and
 * then, only when the static dtpEnabled flag is on, looks the name up in DtpRegistry: a known pool
 * is resized and renamed in place, an unknown one is built and registered. With the flag off no
 * lookup or registration happens, so every call returns a new executor even for a repeated name.
 * Each newly built pool wraps its tasks so context handling runs around every task on the worker.
 */
package com.dortera.cloudt.context.threadpool;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ObjectUtil;

import com.dtp.common.config.ThreadPoolProperties;
import com.dtp.core.DtpRegistry;
import com.dtp.core.support.ThreadPoolBuilder;
import com.dtp.core.support.wrapper.TaskWrapper;
import com.dtp.core.thread.DtpExecutor;
import com.dtp.core.thread.NamedThreadFactory;
import com.dortera.cloudt.context.threadpool.support.ContextTransferDelegate;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ThreadPoolHolder {

    private static final Logger logger = LogManager.getLogger(ThreadPoolHolder.class);

    private static final String DEFAULT_POOL_NAME = "cloudT-dtp-common";

    private static final String DEFAULT_THREAD_PREFIX = "cloudT-common-";

    /**
     * Read once when the class loads; used only as the default maximum.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Set by ThreadPoolAutoConfiguration's constructor; while false no pool is looked up or
     * registered.
     */
    private static boolean dtpEnabled = false;

    private ThreadPoolHolder() {

    }

    /**
     * 创建一个线程池
     */
    public static ThreadPoolExecutor createThreadPool() {
        return createThreadPool(null, null, null);
    }

    /**
     * 创建一个线程池
     */
    public static ThreadPoolExecutor createThreadPool(String threadPrefix) {
        // The string is a thread-name prefix, not a pool name, so every pool from this overload
        // uses the default pool name and, with dtp enabled, they all resolve to one shared pool.
        return createThreadPool(threadPrefix, null, null);
    }

    /**
     * 创建一个线程池
     */
    public static ThreadPoolExecutor createThreadPool(String threadPrefix, Integer coreSize) {
        return createThreadPool(threadPrefix, coreSize, null);
    }

    /**
     * 创建一个线程池
     */
    public static synchronized ThreadPoolExecutor createThreadPool(String threadPrefix, Integer coreSize, Integer maxSize) {
        // Both synchronized forms lock the class, and the lock is reentrant, so this nested call
        // does not block.
        return createThreadPool(null, threadPrefix, coreSize, maxSize);
    }

    /**
     * 创建一个线程池
     *
     * @param poolName     线程池名称，唯一
     * @param threadPrefix 线程名称前缀
     * @param coreSize     核心线程数
     * @param maxSize      最大线程数
     * @return 线程池
     */
    public static synchronized ThreadPoolExecutor createThreadPool(String poolName, String threadPrefix,
                                                      Integer coreSize, Integer maxSize) {
        // hutool's blankToDefault treats null, empty and whitespace-only text as blank.
        poolName = CharSequenceUtil.blankToDefault(poolName, DEFAULT_POOL_NAME);
        threadPrefix = CharSequenceUtil.blankToDefault(threadPrefix, DEFAULT_THREAD_PREFIX);
        coreSize = ObjectUtil.defaultIfNull(coreSize, 1);
        // Example: on 4 CPUs no sizes give core 1, max 4; an omitted maxSize never falls below
        // coreSize, which ThreadPoolExecutor would reject.
        maxSize = ObjectUtil.defaultIfNull(maxSize, Math.max(coreSize, CPU_COUNT));
        DtpExecutor dtpExecutor = null;
        // isRegistered is false whenever dtp is disabled, so this lookup only runs with dtp on.
        if (isRegistered(poolName)) {
            dtpExecutor = DtpRegistry.getDtpExecutor(poolName);
        }
        ThreadPoolProperties threadPoolProperties = null;
        if (dtpExecutor == null) {
            // Builds a dynamic pool with the given name, sizes and prefix plus the context-passing
            // task wrapper.
            dtpExecutor = ThreadPoolBuilder.newBuilder()
                    .threadPoolName(poolName)
                    .threadFactory(threadPrefix)
                    .corePoolSize(coreSize)
                    .maximumPoolSize(maxSize)
                    .taskWrapper(taskWrapper())
                    .buildDynamic();
        } else {
            // Non-null only for a pool found in the registry, which requires dtp enabled; it just
            // carries the requested values to the resize branch.
            threadPoolProperties = new ThreadPoolProperties();
            threadPoolProperties.setCorePoolSize(coreSize);
            threadPoolProperties.setMaximumPoolSize(maxSize);
            threadPoolProperties.setThreadNamePrefix(threadPrefix);
        }
        if (dtpEnabled) {
            // 注册到dtp全局对象，已注册的则更新参数
            if (threadPoolProperties == null) {
                // Registering the new pool lets a later call with the same name find and resize it
                // instead of building another.
                DtpRegistry.registerDtp(dtpExecutor, "cloudt-common");
            } else {
                // Changes apply in place to the shared executor and affect every caller of this
                // pool name; the task wrapper stays unchanged. A growing maximum is set before the
                // core size and a shrinking one after it, so the core never exceeds the maximum.
                if (threadPoolProperties.getMaximumPoolSize() >= dtpExecutor.getCorePoolSize()) {
                    // Example: a pool at core 8, max 64 asked for 2 and 4 skips this (4 < 8), sets
                    // core 2, then max 4; asked for 16 and 128 it sets max 128, core 16, then max
                    // 128 again.
                    dtpExecutor.setMaximumPoolSize(threadPoolProperties.getMaximumPoolSize());
                }
                dtpExecutor.setCorePoolSize(threadPoolProperties.getCorePoolSize());
                dtpExecutor.setMaximumPoolSize(threadPoolProperties.getMaximumPoolSize());
                // The new factory names only threads created from now on; running threads keep
                // their old names.
                dtpExecutor.setThreadFactory(new NamedThreadFactory(threadPoolProperties.getThreadNamePrefix()));
            }
        }
        // With dtp off this is a fresh unregistered executor on every call.
        return dtpExecutor;
    }

    static void setDtpEnabled(boolean dtpEnabled) {
        ThreadPoolHolder.dtpEnabled = dtpEnabled;
    }

    private static boolean isRegistered(String poolName) {
        if (!dtpEnabled) {
            return false;
        }
        return DtpRegistry.listAllDtpNames().contains(poolName);
    }

    /**
     * 上下文传递<br>
     * dtp提供的context丢失问题解决方案的实现<br>
     */
    private static TaskWrapper taskWrapper() {
        return runnable -> {
            // getContext runs on the thread that wraps the task, before it is queued; the returned
            // Runnable calls setContext on the worker.
            ContextTransferDelegate delegate = ContextTransferDelegate.getInstance();
            delegate.getContext();
            return () -> {
                delegate.setContext();
                try {
                    runnable.run();
                } finally {
                    // Cleared in finally so the worker drops the context even when the task
                    // throws, before it takes its next task.
                    delegate.clearContext();
                }
            };
        };
    }

}
