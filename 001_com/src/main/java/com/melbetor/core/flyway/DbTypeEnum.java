package com.melbetor.core.flyway;

/**
 * Database types by the product name that their JDBC driver reports. Any other product is
 * UNSUPPORTED, which FlywayConfiguration rejects.
 */
public enum DbTypeEnum {
    MYSQL("MySQL"),POSTGRESQL("PostgreSQL"),ORACLE("Oracle"),SQLSERVER("Microsoft SQL Server"),UNSUPPORTED("");

    private final String productName;

    DbTypeEnum(String productName) {
        this.productName = productName;
    }

    public static DbTypeEnum fromProductName(String productName) {
        for (DbTypeEnum type : values()) {
            if (type.productName.equalsIgnoreCase(productName)) {
                return type;
            }
        }
        return UNSUPPORTED;
    }
}
