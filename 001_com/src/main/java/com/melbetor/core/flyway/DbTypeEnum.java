package com.melbetor.core.flyway;

/**
 * Constant names must equal the upper-cased JDBC product name, since FlywayConfiguration looks
 * them up with valueOf.
 */
public enum DbTypeEnum {
    MYSQL,POSTGRESQL,ORACLE,SQLSERVER
}
