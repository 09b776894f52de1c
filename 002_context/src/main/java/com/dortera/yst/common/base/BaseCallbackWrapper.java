package com.dortera.yst.common.base;

import java.util.concurrent.Callable;

/**
 * Runs a call on behalf of its caller, with extra arguments that an implementation may carry
 * around it.
 *
 * @param <T> the type of the extra arguments
 * @param <R> the type of the call's result
 */
@FunctionalInterface
public interface BaseCallbackWrapper<T, R> {

    /**
     * @param callable the call
     * @param args     the extra arguments
     * @return the call's result
     */
    R apply(Callable<R> callable, T args);
}
