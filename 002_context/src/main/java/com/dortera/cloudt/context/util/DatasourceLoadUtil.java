package com.dortera.cloudt.context.util;

import com.zaxxer.hikari.HikariDataSource;

import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * Builds a data source from the spring.datasource settings.
 */
public final class DatasourceLoadUtil {

    private DatasourceLoadUtil() {
    }

    /**
     * @return a Hikari pool over spring.datasource.url, or null when no url is set
     */
    public static HikariDataSource loadForHikari(Environment env) {
        String url = env.getProperty("spring.datasource.url");
        if (!StringUtils.hasText(url)) {
            return null;
        }
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(env.getProperty("spring.datasource.username"));
        dataSource.setPassword(env.getProperty("spring.datasource.password"));
        String driverClassName = env.getProperty("spring.datasource.driver-class-name");
        if (StringUtils.hasText(driverClassName)) {
            dataSource.setDriverClassName(driverClassName);
        }
        return dataSource;
    }
}
