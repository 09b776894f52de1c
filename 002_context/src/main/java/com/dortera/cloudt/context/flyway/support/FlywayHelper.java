/*
 * Runs a Flyway migration and, on failure, repairs the schema history and retries with the count
 * and wait taken from the properties. It takes a supplier instead of a Flyway, so the first
 * attempt, the repair and every retry each get their instance from the caller.
 */
package com.dortera.cloudt.context.flyway.support;

import com.dortera.cloudt.context.flyway.FlywayCloudtProperties;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;

public class FlywayHelper {

    private static final Logger log = LogManager.getLogger(FlywayHelper.class);

    private final FlywayCloudtProperties properties;

    public FlywayHelper(FlywayCloudtProperties properties) {
        this.properties = properties;
    }

    /**
     * A first failure is logged, not rethrown, so the caller gets the same normal return whether
     * migration succeeded or retries ran out.
     */
    public void migrate(Supplier<Flyway> flyway) {
        try {
            flyway.get().migrate();
        } catch (Exception ex) {
            log.error("升级脚本异常：", ex);
            // Repair runs once, before any retry, and clears failed entries from Flyway's history
            // so the retries can apply those scripts again. If the repair itself throws, the
            // exception leaves this method and no retry happens.
            flyway.get().repair();
            int retryTime = 1;
            // retryTimes 3 gives three retries. A successful retry ends the loop, and running out
            // of retries returns normally.
            while (retryTime <= properties.getRetryTimes()) {
                try {
                    TimeUnit.SECONDS.sleep(properties.getRetryInterval().getSeconds());
                    log.info("重试升级脚本第{}次...", retryTime);
                    flyway.get().migrate();
                    log.info("重试升级脚本第{}次成功！", retryTime);
                    break;
                } catch (InterruptedException e) {
                    // An interrupted wait, such as at shutdown, ends the retries.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    log.error("升级脚本异常：", e);
                }
                retryTime++;
            }
        }
    }

}
