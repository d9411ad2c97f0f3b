package com.branovia.tools.overview.services;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Runs db/endpoint-tool-state.sql once Hibernate has updated the tables: the evaluation job stores one
 * ENDPOINT_TOOL_STATE row per server and tool, so the unique key Hibernate puts on ENDPOINT_ID (the
 * column the tags join references) is dropped again.
 */
@Configuration
public class EndpointToolStateSchemaConfiguration {

    @Bean
    public DataSourceInitializer endpointToolStateSchemaInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource("db/endpoint-tool-state.sql"));
        populator.setSeparator(ScriptUtils.EOF_STATEMENT_SEPARATOR);
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        initializer.setDatabasePopulator(populator);
        return initializer;
    }
}
