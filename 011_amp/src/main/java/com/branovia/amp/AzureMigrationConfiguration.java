package com.branovia.amp;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executor the Azure sign-in polling, project pulls, connectivity tests and clean-ups run on,
 * and the workflow record (db/azure-migration-workflow.sql) the wizard works on.
 */
@Configuration
public class AzureMigrationConfiguration {

    @Bean("azureDeviceAuthPollingExecutor")
    public TaskExecutor azureDeviceAuthPollingExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setThreadNamePrefix("azure-");
        return executor;
    }

    /** Runs once Hibernate has made the tables (it takes the entity manager factory). */
    @Bean
    public DataSourceInitializer azureMigrationWorkflowInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("db/azure-migration-workflow.sql")));
        return initializer;
    }
}
