package com.branovia.core.users.services;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Adds the system user (db/system-user.sql) once Hibernate has made the tables, before
 * SystemUserServiceImpl reads it.
 */
@Configuration
public class SystemUserDataConfiguration {

    @Bean
    public DataSourceInitializer systemUserDataInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("db/system-user.sql")));
        return initializer;
    }
}
