/*
 * Checks that ThreadPoolHolder pools carry the submitter's logging context, register with
 * dynamic-tp by name, and reuse and resize an executor whose name is already registered.
 */
package com.dortera.cloudt.context.threadpool;

import static org.assertj.core.api.Assertions.assertThat;

import com.dtp.core.DtpRegistry;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ThreadPoolHolderTest {

    @Test
    void tasksCarryTheSubmittersContextAndLeaveNoneBehind() throws Exception {
        // The pool has one thread, so both tasks run on the same worker, and the second task shows
        // whether the first left its context behind.
        ThreadPoolExecutor pool = ThreadPoolHolder.createThreadPool("context-pool", "ctx-", 1, 1);
        ThreadContext.put("traceId", "t-1");
        assertThat(CompletableFuture.supplyAsync(() -> ThreadContext.get("traceId"), pool).get()).isEqualTo("t-1");
        ThreadContext.clearMap();
        assertThat(CompletableFuture.supplyAsync(() -> ThreadContext.get("traceId"), pool).get()).isNull();
    }

    @Test
    void poolsRegisterWithDynamicTpAndARegisteredNameIsUpdated() {
        ThreadPoolExecutor first = ThreadPoolHolder.createThreadPool("update-pool", "a-", 2, 4);
        assertThat(DtpRegistry.listAllDtpNames()).contains("update-pool");

        // The same name returns the first executor with its sizes changed to 6 and 8; the new
        // prefix is not checked.
        ThreadPoolExecutor second = ThreadPoolHolder.createThreadPool("update-pool", "b-", 6, 8);
        assertThat(second).isSameAs(first);
        assertThat(second.getCorePoolSize()).isEqualTo(6);
        assertThat(second.getMaximumPoolSize()).isEqualTo(8);
        ThreadPoolHolder.createThreadPool("update-pool", "c-", 1, 2);
        // Shrinking to 1 and 2 after 6 and 8 must also take effect on the maximum.
        assertThat(second.getMaximumPoolSize()).isEqualTo(2);
    }

    @Test
    void anOmittedMaxSizeIsNeverBelowTheCoreSize() {
        int coreSize = Runtime.getRuntime().availableProcessors() + 2;
        // With no maximum given and a core size above the processor count, the maximum is raised
        // to the core size.
        ThreadPoolExecutor pool = ThreadPoolHolder.createThreadPool("large-pool", "l-", coreSize, null);
        assertThat(pool.getMaximumPoolSize()).isEqualTo(coreSize);
    }
}
