/*
 * Hands out one shared consumer, fetched from the Spring bean container on first request and
 * reused afterwards; the factory is itself a static singleton that tests can replace.
 */
package com.branovia.es.async.queue;

import com.branovia.es.connector.MachineConsumer;
import com.branovia.es.spring.SpringBeanContainer;

public class ConsumerFactory {

    private static ConsumerFactory instance=new ConsumerFactory();

    private SpringBeanContainer beanContainer = SpringBeanContainer.getInstance();

    private volatile MachineConsumer consumer;

    static public void setInstanceForTestsOnly(ConsumerFactory mock){
        instance=mock;
    }

    static public ConsumerFactory getInstance(){
        return instance;
    }

    public MachineConsumer getConsumer(){
        if (consumer == null){
            synchronized (ConsumerFactory.class){
                // The second check inside the lock keeps two racing threads from both fetching the
                // bean, and the volatile field makes the stored consumer visible to threads that
                // skip the lock.
                if (consumer == null){
                    consumer = beanContainer.getConsumer();
                }
            }
        }
        return consumer;
    }
}
