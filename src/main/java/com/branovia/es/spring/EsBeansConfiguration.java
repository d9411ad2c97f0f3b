package com.branovia.es.spring;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.config.SystemIsReadyFlag;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.es.connector.MachineConsumer;
import com.branovia.es.communication.longpoll.LongPollServlet;
import com.branovia.es.server.service.ServletContextListenerImpl;
import com.branovia.es.server.service.Starter;
import com.branovia.event.AsyncContext;
import com.branovia.service.EndpointServerChangeListener;
import com.branovia.timeutil.SleepService;
import com.branovia.timeutil.SleepServiceImpl;

import com.google.common.base.Strings;


import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Beans and start-up of the execution server that the old container declared in XML: the static
 * bean container, the sleep service, the long-poll servlet and the servlet context listener, and the
 * core server's start, after which the system is marked ready for connectors. The connector channel (/vlink, /cs-push/vlink) is authorized by the
 * connector's own guid and access token, not by a user login.
 */
@Configuration
@ServletComponentScan(basePackageClasses = {LongPollServlet.class, ServletContextListenerImpl.class})
public class EsBeansConfiguration {

	@Bean
	public static SpringBeanContainer springBeanContainer() {
		return SpringBeanContainer.getInstance();
	}

	@Bean
	public SleepService sleepService() {
		return new SleepServiceImpl();
	}

	@Bean
	@Order(0)
	public SecurityFilterChain connectorChannelSecurityFilterChain(HttpSecurity http) throws Exception {
		http.requestMatchers(matchers -> matchers.antMatchers("/vlink/**", "/cs-push/vlink/**"))
				.csrf(csrf -> csrf.disable())
				.authorizeRequests(requests -> requests.anyRequest().permitAll());
		return http.build();
	}

	@EventListener(ApplicationReadyEvent.class)
	public void startCoreServer(ApplicationReadyEvent event) {
		ApplicationContext context = event.getApplicationContext();
		// The endpoint servers of the database that have a core server id enter the execution server's
		// cache before it starts.
		context.getBean(AsyncContext.class).runAsSystemUser(() -> context.getBean(TransactionalExecutor.class).execute(() -> {
			EndpointServerChangeListener runtime = context.getBean(EndpointServerChangeListener.class);
			context.getBean(EndpointServerService.class).readAll().stream()
					.filter(endpoint -> !Strings.isNullOrEmpty(endpoint.getCoreServerId()))
					.forEach(runtime::onEndpointServerAddedOrChanged);
		}));
		Starter starter = context.getBean(Starter.class);
		starter.systemStarter();
		// No set-up step of this server marks it configured: its machine consumers start with it.
		starter.startConfigDependentProcessesIfFirstTime();
		// Also without a servlet container (tests), where the servlet context listener never runs.
		MachineConsumer.markServerIsLoaded();
		SystemIsReadyFlag.setReady();
	}
}
