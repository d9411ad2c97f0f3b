package com.branovia;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * The scripts under db/ that run at every start once Hibernate has made or updated the tables (each bean takes
 * the entity manager factory for that): the system user SystemUserServiceImpl reads, the Azure migration
 * workflow the wizard works on, and three keys Hibernate gives endpoint_tool_state, endpoint_vagent and
 * endpoint_server_tag that the code does not want (the scripts say why).
 */
@Configuration
public class DatabaseScriptsConfiguration {

    private static DataSourceInitializer initializer(DataSource dataSource, String script, String separator) {
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator(new ClassPathResource(script));
        populator.setSeparator(separator);
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        initializer.setDatabasePopulator(populator);
        return initializer;
    }

    @Bean
    public DataSourceInitializer systemUserDataInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        return initializer(dataSource, "db/system-user.sql", ScriptUtils.DEFAULT_STATEMENT_SEPARATOR);
    }

    @Bean
    public DataSourceInitializer azureMigrationWorkflowInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        return initializer(dataSource, "db/azure-migration-workflow.sql", ScriptUtils.DEFAULT_STATEMENT_SEPARATOR);
    }

    @Bean
    public DataSourceInitializer endpointToolStateSchemaInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        return initializer(dataSource, "db/endpoint-tool-state.sql", ScriptUtils.EOF_STATEMENT_SEPARATOR);
    }

    @Bean
    public DataSourceInitializer installationSchemaInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        return initializer(dataSource, "db/endpoint-vagent.sql", ScriptUtils.EOF_STATEMENT_SEPARATOR);
    }

    @Bean
    public DataSourceInitializer endpointTagSchemaInitializer(DataSource dataSource, EntityManagerFactory entityManagerFactory) {
        return initializer(dataSource, "db/endpoint-server-tag.sql", ScriptUtils.EOF_STATEMENT_SEPARATOR);
    }
}
