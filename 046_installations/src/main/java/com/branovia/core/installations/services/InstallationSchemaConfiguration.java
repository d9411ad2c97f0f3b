package com.branovia.core.installations.services;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Runs db/endpoint-vagent.sql once Hibernate has updated the tables: a management service deleted by
 * force leaves its installations without a package, so their key to the package is set to null on delete.
 */
@Configuration
public class InstallationSchemaConfiguration {

    @Bean
    public DataSourceInitializer installationSchemaInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("db/endpoint-vagent.sql"));
        populator.setSeparator(ScriptUtils.EOF_STATEMENT_SEPARATOR);
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        initializer.setDatabasePopulator(populator);
        return initializer;
    }
}
