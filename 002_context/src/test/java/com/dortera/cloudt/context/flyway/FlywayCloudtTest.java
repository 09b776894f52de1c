/*
 * Tests the context module's Flyway support. The started context migrates the system schema,
 * FlywayBuilder gives a tenant its own schema, FlywayHelper repairs and retries a failed
 * migration, and a nested context with automatic migration turned off only logs that it skipped.
 * Every connection uses the user postgres with an empty password.
 */
package com.dortera.cloudt.context.flyway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dortera.cloudt.context.flyway.support.FlywayHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.TestPropertySource;

/**
 * Runs against PostgreSQL on this machine; schema ctx_sys already holds a table, so the system
 * scripts run above the configured baseline.
 */
@SpringBootTest(properties = {"dortera.flyway.enabled=true", "dortera.flyway.baseline-version=0"})
@ExtendWith(OutputCaptureExtension.class)
class FlywayCloudtTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    @Autowired
    private FlywayBuilder flywayBuilder;

    @BeforeAll
    static void freshSchemas() throws SQLException {
        // Runs once before the tests: ctx_sys is recreated holding one table so that it is not
        // empty, while t1_001 and ctx_fail are dropped so that their migrations start from
        // nothing.
        execute("DROP SCHEMA IF EXISTS ctx_sys CASCADE", "CREATE SCHEMA ctx_sys", "CREATE TABLE ctx_sys.existing (id INT)",
                "DROP SCHEMA IF EXISTS t1_001 CASCADE", "DROP SCHEMA IF EXISTS ctx_fail CASCADE");
    }

    @Test
    void theStartedContextAppliesTheSystemScripts() {
        // Polled for up to 30 seconds, which lets the system migration finish after the context
        // has started.
        await().atMost(Duration.ofSeconds(30)).until(() -> tableExists("ctx_sys.sys_demo"));
    }

    @Test
    void aTenantFlywayMigratesItsOwnSchema() throws SQLException {
        // Tenant t1 with code 001 migrates into schema t1_001, as the assertion checks.
        flywayBuilder.createFlywayForTenant("t1", "001").migrate();
        assertThat(tableExists("t1_001.tenant_demo")).isTrue();
    }

    @Test
    void aFailedMigrationIsRepairedThenRetriedTheConfiguredTimes() {
        FlywayCloudtProperties properties = new FlywayCloudtProperties();
        properties.setRetryTimes(2);
        // Two retries with no pause between them keep the test short.
        properties.setRetryInterval(Duration.ZERO);
        AtomicInteger flyways = new AtomicInteger();
        // The helper calls the supplier for every Flyway it needs, so the counter counts the
        // attempts.
        new FlywayHelper(properties).migrate(() -> {
            flyways.incrementAndGet();
            return Flyway.configure().dataSource(URL, "postgres", "").schemas("ctx_fail")
                    .locations("classpath:db/failing").load();
        });
        // the first migration, the repair, then two retries
        assertThat(flyways).hasValue(4);
    }

    // A different property gives this nested class its own context, started with auto-migration
    // set to 0s.
    @Nested
    @TestPropertySource(properties = "dortera.flyway.auto-migrate-after-start=0s")
    class WithoutAutoMigration {
        @Test
        void theSystemMigrationIsSkipped(CapturedOutput output) {
            // Waits for the log line saying that the system script check was skipped.
            await().until(() -> output.getOut().contains("检查【系统】数据库脚本忽略"));
        }
    }

    private static boolean tableExists(String table) throws SQLException {
        // to_regclass returns null instead of failing when the table or its schema is missing.
        try (Connection connection = DriverManager.getConnection(URL, "postgres", "");
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT to_regclass('" + table + "') IS NOT NULL")) {
            return rs.next() && rs.getBoolean(1);
        }
    }

    private static void execute(String... sqls) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, "postgres", "");
             Statement statement = connection.createStatement()) {
            // Statements run in the given order on one connection; the first failure throws and
            // stops the rest.
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }
}
