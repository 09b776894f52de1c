/*
 * Holds the dortera.flyway settings: the on/off switch, the system and tenant script locations,
 * database connection fields, baseline behaviour, the startup migration switch and the retry
 * policy for failed migrations. It is a plain mutable bean that Spring Boot fills through its
 * setters. Defaults live in the field initialisers, so an unset property keeps them.
 */
package com.dortera.cloudt.context.flyway;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from dortera.flyway.*. The prefix constant is also read by the auto-configuration's
 * enabled condition.
 */
@ConfigurationProperties(
    prefix = FlywayCloudtProperties.CONFIG_PREFIX
)
public class FlywayCloudtProperties {

    /**
     * Package-private so the auto-configuration's annotations in the same package can use it as a
     * compile-time constant.
     */
    static final String CONFIG_PREFIX = "dortera.flyway";

    /**
     * The auto-configuration's condition reads dortera.flyway.enabled straight from the
     * environment, so this field only mirrors the switch.
     */
    private boolean enabled = true;

    private String locationSys = "classpath:db/migration";
    private String locationTenant = "classpath:db/migration/tenants";
    private String dbUrl;
    private String dbDriverClassName;
    private String dbUser;
    private String dbPassword;

    /**
     * With this set, a schema that is not empty but has no Flyway history gets baselined at
     * baselineVersion. Scripts up to and including that version are then skipped; the default "1"
     * skips V1 scripts.
     */
    private boolean baselineOnMigrate = true;
    private String baselineVersion = "1";

    /**
     * 大于0时系统启动后自动升级脚本
     */
    private Duration autoMigrateAfterStart = Duration.ofSeconds(10);

    /**
     * 重试次数
     */
    private int retryTimes = 3;

    /**
     * 重试间隔
     */
    private Duration retryInterval = Duration.ofMinutes(1);

    /**
     * Binding needs this no-argument constructor, then applies each property through its setter.
     */
    public FlywayCloudtProperties() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLocationSys() {
        return locationSys;
    }

    public void setLocationSys(String locationSys) {
        this.locationSys = locationSys;
    }

    public String getLocationTenant() {
        return locationTenant;
    }

    public void setLocationTenant(String locationTenant) {
        this.locationTenant = locationTenant;
    }

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public String getDbDriverClassName() {
        return dbDriverClassName;
    }

    public void setDbDriverClassName(String dbDriverClassName) {
        this.dbDriverClassName = dbDriverClassName;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public boolean isBaselineOnMigrate() {
        return baselineOnMigrate;
    }

    public void setBaselineOnMigrate(boolean baselineOnMigrate) {
        this.baselineOnMigrate = baselineOnMigrate;
    }

    public String getBaselineVersion() {
        return baselineVersion;
    }

    public void setBaselineVersion(String baselineVersion) {
        this.baselineVersion = baselineVersion;
    }

    /**
     * The default of ten seconds enables the startup migration. The runner treats zero or negative
     * values as off.
     */
    public Duration getAutoMigrateAfterStart() {
        return autoMigrateAfterStart;
    }

    public void setAutoMigrateAfterStart(Duration autoMigrateAfterStart) {
        this.autoMigrateAfterStart = autoMigrateAfterStart;
    }

    /**
     * Counts retries after the first failed attempt. The default 3 allows up to four migrate
     * attempts in all, and 0 or less means no retry.
     */
    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * FlywayHelper sleeps only the whole seconds of this value. For example, 1500 ms waits 1 s,
     * and anything under one second does not wait at all.
     */
    public Duration getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(Duration retryInterval) {
        this.retryInterval = retryInterval;
    }
}
