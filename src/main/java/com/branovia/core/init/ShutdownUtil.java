/*
 * Stops the Spring application by closing its context and then exits the JVM with status 1; when
 * the context is not a ConfigurableApplicationContext, shutDown does nothing.
 */
package com.branovia.core.init;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ShutdownUtil {
	
	@Autowired
    private ApplicationContext applicationContext;

	public void shutDown() {
		if (applicationContext instanceof ConfigurableApplicationContext) {
            ConfigurableApplicationContext closable = (ConfigurableApplicationContext)applicationContext;
            closable.close();
            System.exit(1);
        }
	}
}
