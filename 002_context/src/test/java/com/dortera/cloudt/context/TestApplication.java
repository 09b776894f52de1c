/*
 * A minimal Boot application for the context tests: AsyncBean has one @Async method that returns
 * its thread's name and one that throws, so the tests can see which executor runs them and how
 * failures are logged.
 */
package com.dortera.cloudt.context;

import java.util.concurrent.CompletableFuture;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@SpringBootApplication
public class TestApplication {

    @Component
    public static class AsyncBean {
        @Async
        public CompletableFuture<String> threadName() {
            return CompletableFuture.completedFuture(Thread.currentThread().getName());
        }

        @Async
        public void fail() {
            throw new IllegalStateException("async failure");
        }
    }
}
