/*
 * Boots the Spring Boot server with components scanned under com.branovia, minus the exception
 * aspect, and with transactions, async methods, scheduling and caching switched on. Spring Boot's
 * own Liquibase setup is excluded, so the liquibase bean below is what applies the change log. The
 * properties bean is created here by plain constructor rather than found by scanning.
 */
package com.branovia;

import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.aspects.ExceptionNormalizerAspect;
import com.branovia.vmanage.server.persistence.LiquibaseWithLockCleanup;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The server's start: scans every part under com.branovia and sets up what the old container did.
 */
// ExceptionNormalizerAspect wraps the GWT RPC service, which this program does not hold
@SpringBootApplication(exclude = LiquibaseAutoConfiguration.class)
@ComponentScan(basePackages = "com.branovia",
        excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = ExceptionNormalizerAspect.class))
@EnableTransactionManagement
@EnableAsync
@EnableScheduling
@EnableCaching
public class BranoviaServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(BranoviaServerApplication.class, args);
    }

    @Bean
    public BranoviaProperties branoviaProperties() {
        return new BranoviaProperties();
    }

    /**
     * Takes the place of the excluded Liquibase auto-configuration. The change log path comes from
     * branovia.liquibase.change-log, and that placeholder has no default, so the property must be
     * set for startup to succeed.
     */
    @Bean
    public LiquibaseWithLockCleanup liquibase(DataSource dataSource,
                                              @Value("${branovia.liquibase.change-log}") String changeLog) {
        // Built by hand: only the data source and the change log are set, and no other Liquibase
        // setter is called here.
        LiquibaseWithLockCleanup liquibase = new LiquibaseWithLockCleanup();
        liquibase.setDataSource(dataSource);
        liquibase.setChangeLog(changeLog);
        return liquibase;
    }
}
