package com.branovia.es.spring;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.branovia.timeutil.SleepService;
import com.branovia.timeutil.SleepServiceImpl;

/**
 * Beans of the execution server that the old container declared in XML (classes without a stereotype).
 */
@Configuration
public class EsBeansConfiguration {

	@Bean
	public SleepService sleepService() {
		return new SleepServiceImpl();
	}
}
