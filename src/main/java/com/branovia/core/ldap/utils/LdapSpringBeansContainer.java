/*
 * Gives non-Spring code access to Spring beans through a singleton created by the holder class on
 * the first getInstance, with lookups on whatever ApplicationContext was set on that instance.
 */
package com.branovia.core.ldap.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public final class LdapSpringBeansContainer implements ApplicationContextAware {
	
	private ApplicationContext applicationContext;
	private ActiveDirectoryUtils utils;

	private static class SingletonHolder{
		private static final LdapSpringBeansContainer INSTANCE = new LdapSpringBeansContainer();
	}
	
	public static LdapSpringBeansContainer getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	/**
	 * A utils object set for tests takes precedence; otherwise the bean is looked up on each call,
	 * which throws NullPointerException if no context was set.
	 */
	public ActiveDirectoryUtils getActiveDirectoryUtils() {
		if (utils != null) {
			return utils;	
		}
		return applicationContext.getBean(ActiveDirectoryUtils.class);
	}
	
	public LdapAttributeConverter getLdapAttributeConverter() {
		return applicationContext.getBean(LdapAttributeConverter.class);
	}

	public void setActiveDirectoryUtilsForTesting(ActiveDirectoryUtils utils) {
		this.utils = utils;
	}
}
