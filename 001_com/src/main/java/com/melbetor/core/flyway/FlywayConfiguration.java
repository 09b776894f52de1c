/*
 * Picks per-database migration folders from the JDBC product name, then runs two Flyway migrations
 * when the application migrates. Spring Boot passes its configuration to customize, which stores
 * it, sets location and workNodeLocation, and renames the history table after the single module
 * code found in the script file names; migrate then uses that stored state. The work-node
 * migration runs on every call to migrate with its own history table, while the main scripts run
 * only when customize found their folder. An unsupported database, unreadable scripts or mixed
 * module codes stop startup with a FlywayException.
 */
package com.melbetor.core.flyway;

import com.melbetor.core.flyway.annotaion.FlywayPropertySource;
import com.melbetor.core.flyway.annotaion.FlywayPropertySourcePostProcessor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.internal.scanner.classpath.ClassPathLocationScanner;
import org.flywaydb.core.internal.scanner.classpath.DefaultUrlResolver;
import org.flywaydb.core.internal.scanner.classpath.FileSystemClassPathLocationScanner;
import org.flywaydb.core.internal.scanner.classpath.JarFileClassPathLocationScanner;
import org.flywaydb.core.internal.scanner.classpath.UrlResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.boot.autoconfigure.flyway.FlywayMigrationStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
@FlywayPropertySource("classpath:/sciyon-flyway.yml")
public class FlywayConfiguration implements FlywayConfigurationCustomizer, FlywayMigrationStrategy {

    private static final Logger log = LoggerFactory.getLogger(FlywayConfiguration.class);

    /**
     * Set only by customize, after the main script folder was found and its module code checked;
     * read by migrate.
     */
    private boolean enabled;

    /**
     * Classpath folder of the work-node scripts for the detected database, read by initWorknode.
     */
    private String workNodeLocation;

    private String location;

    /**
     * Kept from customize and reused by migrate and initWorknode, so customize must run before
     * migrate.
     */
    private FluentConfiguration configuration;

    @Bean
    public FlywayPropertySourcePostProcessor flywayPropertySourcePostProcessor(){
        return new FlywayPropertySourcePostProcessor();
    }

    @Override
    public void customize(FluentConfiguration configuration) {
        this.configuration = configuration;
        try{
            //获取数据库类型，并根据DbTypeEnum找到对应sql文件所有的位置
            String dbtype;
            // The connection is closed right after the product name is read, since metadata needs
            // an open connection.
            try (Connection connection = configuration.getDataSource().getConnection()) {
                DatabaseMetaData metadata = connection.getMetaData();
                dbtype = metadata.getDatabaseProductName();
            }
           // The lookup ignores case, so a product name differing from the enum text only in
           // letter case still matches; any other name reaches default.
           switch (DbTypeEnum.fromProductName(dbtype)){
               case MYSQL:
                   location = "db/mysql";
                   workNodeLocation = "worknode/mysql";
                   break;
               case POSTGRESQL:
                   location = "db/pgsql";
                   workNodeLocation = "worknode/pgsql";
                   break;
               case ORACLE:
                   location = "db/oracle";
                   workNodeLocation = "worknode/oracle";
                   break;
               case SQLSERVER:
                   location = "db/sqlserver";
                   workNodeLocation = "worknode/sqlserver";
                   break;
               default:
                   // Thrown inside the try but not caught below, because it is none of the listed
                   // checked exceptions.
                   throw new FlywayException("syncplant-flyway暂时不支持%s数据库类型，请使用mysql或pgsql",dbtype.toLowerCase());
           }

           //读取location下的文件，将modulecode解析出来
           ClassPathResource classPathResource = new ClassPathResource(location);

           if(classPathResource.exists()){
               URL url = classPathResource.getURL();
               UrlResolver urlResolver = new DefaultUrlResolver();
               URL resolvedUrl = urlResolver.toStandardJavaUrl(url);
               String protocol = resolvedUrl.getProtocol();
               ClassPathLocationScanner scanner;
               // Exploded class directories resolve to "file" URLs. Every other protocol is
               // scanned as a jar, with "!/" as the entry separator; Flyway keeps that scanner's
               // constructor package-private.
               if ("file".equals(protocol)) {
                   scanner = new FileSystemClassPathLocationScanner();
               } else {
                   Constructor<JarFileClassPathLocationScanner> jarScanner = JarFileClassPathLocationScanner.class.getDeclaredConstructor(String.class);
                   jarScanner.setAccessible(true);
                   scanner = jarScanner.newInstance("!/");
               }
               Set<String> resourceNames = scanner.findResourceNames(location,classPathResource.getURL());
               //过滤resourceNames，拿到modulecode
               Set<String> moduleIds = resourceNames.stream().filter(f -> StringUtils.endsWithIgnoreCase(f, "sql"))
                       .map(f -> StringUtils.substringBetween(f, "-"))
                       .collect(Collectors.toSet());
               // substringBetween with one separator returns the text between the first two
               // hyphens, so "V1-abc-init.sql" gives "abc"; a .sql name with fewer than two
               // hyphens gives null, which counts as one more entry. Names giving "abc" and "xyz"
               // make a set of size 2 and fail here.
               if(moduleIds.size()!=1){
                   throw new FlywayException("%s目录下数据库脚本异常，只允许存在一种modulecode的数据库脚本文件。当前存在%s种",location,String.valueOf(moduleIds.size()));
               }
               // Each module gets its own history table: with table flyway_schema_history and
               // module abc, history goes to flyway_schema_history_abc.
               configuration.table(configuration.getTable() + "_" + moduleIds.iterator().next());
               // This flag is set only on this path. A missing folder leaves it false, so migrate
               // skips the main scripts.
               enabled = true;
           }else {
               // Only logged, so startup continues and migrate runs the work-node scripts alone.
               log.error("数据库脚本目录{}不存在",location);
           }
        }catch (SQLException | IOException | ReflectiveOperationException e){
            log.error("数据库初始化异常",e);
            // Checked failures are wrapped so the unchecked exception stops startup; only the
            // message survives, as this exception has no constructor taking a cause.
            throw new FlywayException("数据库初始化异常：%s", e.getMessage());
        }
    }

    @Override
    public void migrate(Flyway fly) {
        // Work-node tables are migrated first, whatever enabled holds.
        initWorknode();
        if(enabled){
            //根据数据库类型，初始化数据库
            this.configuration.locations(location);
            Flyway flyway = new Flyway(this.configuration);
            // Repair realigns the history table with the scripts on the classpath, such as
            // checksums of already applied scripts, so the migrate that follows does not fail
            // validation on them.
            flyway.repair();
            flyway.migrate();
        }
    }

    private void initWorknode(){
        //创建工作节点表
        FluentConfiguration workConf = new FluentConfiguration();
        // A fresh configuration shares only the data source; other settings from the stored
        // configuration are not carried over.
        workConf.dataSource(this.configuration.getDataSource());
        // Appending "_workernode" to the default table name keeps work-node history apart from the
        // module history table.
        workConf.table(workConf.getTable() + "_workernode");
        workConf.locations(workNodeLocation);
        Flyway flyway = new Flyway(workConf);
        flyway.migrate();
    }
}
