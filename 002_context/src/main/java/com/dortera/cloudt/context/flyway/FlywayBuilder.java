/*
 * Creates Flyway instances bound to one data source and the shared properties: one for the system
 * scripts and one for each tenant schema. Both kinds validate on migrate, check migration file
 * naming, and baseline at the configured version when the properties allow it.
 */
package com.dortera.cloudt.context.flyway;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.text.CharSequenceUtil;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.flywaydb.core.Flyway;

/**
 * <pre>
 * 构建flyway
 * </pre>
 *
 */
public class FlywayBuilder {

    private static final Logger log = LogManager.getLogger(FlywayBuilder.class);

    private final DataSource dataSource;
    private final FlywayCloudtProperties properties;

    public FlywayBuilder(DataSource dataSource, FlywayCloudtProperties properties) {
        this.dataSource = dataSource;
        this.properties = properties;
    }

    /**
     * Package-private so the migration runner can use it. Baselines an existing non-empty schema
     * as the properties say, and throws when the system location is blank.
     */
    Flyway createFlywayForSys() {
        return Flyway.configure()
                .dataSource(dataSource)
                .locations(Assert.notBlank(properties.getLocationSys()))
                .baselineOnMigrate(properties.isBaselineOnMigrate())
                .baselineVersion(properties.getBaselineVersion())
                .validateOnMigrate(true)
                .validateMigrationNaming(true)
                .load();
    }

    public Flyway createFlywayForTenant(String tenantGroup, String tenantCode) {
        // Example: group "g" and code "t1" give schema "g_t1"; a blank group gives just "t1".
        String schema = CharSequenceUtil.isBlank(tenantGroup) ? "" : tenantGroup + "_";
        schema += tenantCode;
        // Unlike the system location, the tenant location is passed on without a blank check. The
        // one schema given becomes Flyway's default schema, which holds its history table for that
        // tenant.
        return Flyway.configure()
                .dataSource(dataSource)
                .locations(properties.getLocationTenant())
                .schemas(schema)
                .baselineOnMigrate(properties.isBaselineOnMigrate())
                .baselineVersion(properties.getBaselineVersion())
                .validateOnMigrate(true)
                .validateMigrationNaming(true)
                .load();
    }
}
