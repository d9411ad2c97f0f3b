package com.branovia.es.server.service;

import com.branovia.es.connector.MachineConsumer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class ServletContextListenerImpl implements ServletContextListener {

	/**
	 * Session cookie settings can only be changed while the context is initializing; later calls
	 * throw IllegalStateException. The server is marked as loaded only after the cookie config is
	 * set.
	 */
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
	  // Session cookies must carry the SECURE flag so they are never sent over clear text.
    servletContextEvent.getServletContext().getSessionCookieConfig().setSecure(true);
		MachineConsumer.markServerIsLoaded();
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {}

}
