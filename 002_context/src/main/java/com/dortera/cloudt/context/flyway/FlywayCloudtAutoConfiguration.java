/*
 * Wires the Flyway support into Spring Boot. It provides a FlywayBuilder over a Hikari data source
 * loaded from the environment, a FlywayHelper that retries failed migrations, and an imported
 * runner that migrates the system scripts after startup. The runner hands the work to the
 * TaskExecutor, so application startup does not wait for the migration to finish. It skips the
 * migration when autoMigrateAfterStart is zero or negative.
 */
package com.dortera.cloudt.context.flyway;

import cn.hutool.core.lang.Assert;

import com.dortera.cloudt.context.flyway.support.FlywayHelper;
import com.dortera.cloudt.context.util.DatasourceLoadUtil;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.core.task.TaskExecutor;

/**
 * Active unless dortera.flyway.enabled is set to something other than true. Ordered after the
 * data source, JDBC and JPA auto-configuration so those are set up first.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = FlywayCloudtProperties.CONFIG_PREFIX, name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties({FlywayCloudtProperties.class})
@ConditionalOnClass(value = {Flyway.class})
@AutoConfigureAfter({DataSourceAutoConfiguration.class, JdbcTemplateAutoConfiguration.class, HibernateJpaAutoConfiguration.class})
@Import({FlywayCloudtAutoConfiguration.MigrationRunner.class})
public class FlywayCloudtAutoConfiguration {

    // Static, so the nested runner logs through the same logger.
    private static final Logger log = LogManager.getLogger(FlywayCloudtAutoConfiguration.class);

    private final FlywayCloudtProperties properties;

    public FlywayCloudtAutoConfiguration(FlywayCloudtProperties properties) {
        this.properties = properties;
    }

    // An application-defined FlywayBuilder replaces this one, and the runner then migrates with
    // that bean instead.
    @Bean
    @ConditionalOnMissingBean
    public FlywayBuilder flywayBuilder(Environment env) {
        // The data source comes from DatasourceLoadUtil reading the environment, not from an
        // injected DataSource bean.
        DataSource dataSource = DatasourceLoadUtil.loadForHikari(env);
        // A null data source fails context startup here with this message, before any migration is
        // attempted.
        Assert.notNull(dataSource, "初始化flyway失败，未加载到有效数据源");
        return new FlywayBuilder(dataSource, properties);
    }

    @Bean
    public FlywayHelper flywayHolder() {
        return new FlywayHelper(properties);
    }

    // Registered through @Import and filled by field injection, so a TaskExecutor bean must exist
    // in the context for it to start.
    static class MigrationRunner implements ApplicationRunner {

        @Autowired
        private FlywayCloudtProperties properties;

        @Autowired
        private FlywayBuilder flywayBuilder;

        @Autowired
        private FlywayHelper flywayHelper;

        @Autowired
        private TaskExecutor taskExecutor;

        @Override
        public void run(ApplicationArguments args) throws Exception {
            // run returns at once and the migration continues on an executor thread. Failures
            // there are handled inside FlywayHelper rather than stopping application startup.
            taskExecutor.execute(() -> {
                log.info("检查【系统】数据库脚本...");
                migrateSystem();
                log.info("检查【系统】数据库脚本结束");
            });
        }

        private void migrateSystem() {
            // Only the sign of the duration is checked here; its length is never used as a wait.
            // For example, PT0S or -PT1S skip the migration, while the default PT10S runs it
            // straight away.
            if (properties.getAutoMigrateAfterStart().isNegative() || properties.getAutoMigrateAfterStart().isZero()) {
                log.info("检查【系统】数据库脚本忽略");
                return;
            }
            // A method reference is passed rather than a Flyway, so the helper gets its instance
            // from the builder for every attempt and for the repair.
            flywayHelper.migrate(flywayBuilder::createFlywayForSys);
        }

    }
}
