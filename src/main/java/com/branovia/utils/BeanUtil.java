package com.branovia.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Static access to Spring beans for classes that Spring does not create (e.g. JPA entity
 * listeners). Null before the application context is set.
 */
@Component
public class BeanUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    public static ApplicationEventPublisher getApplicationEventPublisher() {
        return context;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }
}
