package com.branovia.utils.parsing.csv;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The CSV parser the old container declared; it holds no state, so one instance serves every record type.
 */
@Configuration
public class CsvParserConfiguration {

    @Bean
    @SuppressWarnings("rawtypes")
    public CsvParser csvParser() {
        return new CsvParser();
    }
}
