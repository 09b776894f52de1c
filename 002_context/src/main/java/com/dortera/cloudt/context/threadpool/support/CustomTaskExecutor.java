package com.dortera.cloudt.context.threadpool.support;

import com.dortera.cloudt.context.threadpool.ThreadPoolHolder;
import com.dtp.common.config.DtpProperties;
import com.dtp.common.config.ThreadPoolProperties;

import java.util.Collections;
import java.util.Objects;

import org.springframework.core.task.support.TaskExecutorAdapter;

/**
 * The taskExecutor: runs each task on a pool built by ThreadPoolHolder, so that tasks carry the
 * submitter's context. A dynamic-tp executor configured under the pool's name gives its sizes.
 */
public class CustomTaskExecutor extends TaskExecutorAdapter {

    public static final String POOL_NAME = "cloudT-dtp-task";

    public static final String THREAD_PREFIX = "cloudT-task-";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    public CustomTaskExecutor(DtpProperties dtpProperties) {
        this(Objects.requireNonNullElse(dtpProperties.getExecutors(), Collections.<ThreadPoolProperties>emptyList())
                .stream().filter(executor -> POOL_NAME.equals(executor.getThreadPoolName())).findFirst().orElse(null));
    }

    private CustomTaskExecutor(ThreadPoolProperties configured) {
        super(ThreadPoolHolder.createThreadPool(POOL_NAME, THREAD_PREFIX,
                configured == null ? CPU_COUNT : configured.getCorePoolSize(),
                configured == null ? CPU_COUNT * 2 : configured.getMaximumPoolSize()));
    }
}
