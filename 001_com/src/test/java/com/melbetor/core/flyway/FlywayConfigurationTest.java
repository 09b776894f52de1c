/*
 * Integration tests for the Flyway setup. Two runs boot the whole application against a local
 * PostgreSQL or MySQL server and read both history tables, one test checks that H2 is refused, and
 * one builds a bare context to see where FlywayPropertySource files land among the property
 * sources. start runs one full startup and then closes the context, so a second call shows what a
 * restart does to a database that is already migrated.
 */
package com.melbetor.core.flyway;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.melbetor.core.flyway.annotaion.FlywayPropertySource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

class FlywayConfigurationTest {

    /**
     * Each row gives an admin URL without com_test, the target URL that selects com_test (through
     * currentSchema for PostgreSQL, as the database for MySQL), the user, and the statements that
     * drop and recreate it.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "jdbc:postgresql://127.0.0.1:5432/test | jdbc:postgresql://127.0.0.1:5432/test?currentSchema=com_test | postgres"
                    + " | DROP SCHEMA IF EXISTS com_test CASCADE | CREATE SCHEMA com_test",
            "jdbc:mysql://127.0.0.1:3306/test | jdbc:mysql://127.0.0.1:3306/com_test | root"
                    + " | DROP DATABASE IF EXISTS com_test | CREATE DATABASE com_test"})
    void startMigratesWorknodeThenModuleScriptsEachWithItsHistoryAndOnlyOnce(String adminUrl, String url, String user,
                                                                                String drop, String create) throws SQLException {
        // These run through adminUrl because the target URL names com_test, which they remove and
        // recreate so that every run starts empty.
        query(adminUrl, user, drop);
        query(adminUrl, user, create);

        start(url, user);
        List<String> first = history(url, user);
        // history lists the worker node table's rows before the demo table's, so this fixes the
        // order inside each table by installed_rank, not the timing between the two tables.
        assertThat(first).containsExactly("workernode 1", "demo 0", "demo 1");

        start(url, user);
        // A second startup must add no history rows and must leave worker_node with its single
        // row.
        assertThat(history(url, user)).isEqualTo(first);
        assertThat(query(url, user, "SELECT COUNT(*) FROM worker_node")).containsExactly("1");
    }

    @Test
    void anUnsupportedDatabaseEndsInFlywayException() {
        // getRootCause looks past any exceptions wrapping the FlywayException.
        assertThatThrownBy(() -> start("jdbc:h2:mem:unsupported", "sa"))
                .getRootCause().isInstanceOf(FlywayException.class).hasMessageContaining("不支持h2数据库类型");
        assertThat(DbTypeEnum.fromProductName("Microsoft SQL Server")).isEqualTo(DbTypeEnum.SQLSERVER);
    }

    @Test
    void flywayPropertySourcesReachTheEnvironmentByOrderWithTheirProfileVariants() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            ConfigurableEnvironment environment = context.getEnvironment();
            // Set before refresh so that the -dev variants are loaded.
            environment.setActiveProfiles("dev");
            // Stands in for the application's own settings and is already at the front before any
            // Flyway file is added.
            environment.getPropertySources().addFirst(new MapPropertySource("application",
                    Map.of("spring.flyway.baseline-version", "5", "probe.value", "application")));
            context.register(FlywayConfiguration.class, ProbeSource.class);
            context.refresh();

            assertThat(environment.getProperty("spring.flyway.baseline-on-migrate")).isEqualTo("true");
            // The application's value 5 must survive the Flyway files being added.
            assertThat(environment.getProperty("spring.flyway.baseline-version")).isEqualTo("5");
            // ProbeSource's HIGHEST_PRECEDENCE puts the probe files above the application source,
            // and the dev variant above probe.yml.
            assertThat(environment.getProperty("probe.value")).isEqualTo("dev");
            // A key expected only from probe.yml still resolves, so the variant is layered over
            // the base file and does not replace it.
            assertThat(environment.getProperty("probe.base-only")).isEqualTo("base");
        }
    }

    private static void start(String url, String user) {
        SpringApplication.run(TestApplication.class, "--spring.main.web-application-type=none",
                "--spring.datasource.url=" + url, "--spring.datasource.username=" + user).close();
    }

    private static List<String> history(String url, String user) throws SQLException {
        List<String> rows = new ArrayList<>();
        // The SQL prefixes the table name so that rows from both history tables can share one list
        // and still be told apart.
        rows.addAll(query(url, user, "SELECT CONCAT('workernode ', version) FROM flyway_schema_history_workernode ORDER BY installed_rank"));
        rows.addAll(query(url, user, "SELECT CONCAT('demo ', version) FROM flyway_schema_history_demo ORDER BY installed_rank"));
        return rows;
    }

    private static List<String> query(String url, String user, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, user, "");
             Statement statement = connection.createStatement()) {
            // execute returns false for statements without a result set, such as DROP and CREATE,
            // which then give an empty list.
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    while (rs.next()) {
                        rows.add(rs.getString(1));
                    }
                }
            }
        }
        return rows;
    }

    @SpringBootApplication(scanBasePackages = "com.melbetor")
    static class TestApplication {
    }

    @FlywayPropertySource(value = "classpath:/probe.yml", order = Ordered.HIGHEST_PRECEDENCE)
    static class ProbeSource {
    }
}
