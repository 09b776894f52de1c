package com.dortera.cloudt.context.threadpool.support;

import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

/**
 * Carries the submitting thread's logging context into a pooled task. One instance serves one
 * task: getContext on the submitting thread, then setContext and clearContext in the worker.
 */
public final class ContextTransferDelegate {

    private Map<String, String> context;

    private ContextTransferDelegate() {
    }

    public static ContextTransferDelegate getInstance() {
        return new ContextTransferDelegate();
    }

    public void getContext() {
        this.context = ThreadContext.getImmutableContext();
    }

    public void setContext() {
        ThreadContext.putAll(context);
    }

    public void clearContext() {
        ThreadContext.clearMap();
    }
}
