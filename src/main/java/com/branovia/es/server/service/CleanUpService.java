/*
 * Stops the machine work pool and then the cache helper when Spring destroys this bean at context
 * shutdown, logging a line before each step.
 */
package com.branovia.es.server.service;

import com.branovia.es.async.MachineWorkPoolFactory;
import com.branovia.es.cache.CacheHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

@Service
public class CleanUpService implements DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(CleanUpService.class);

    @Override
    public void destroy() throws Exception {
        logger.info("Invoke MachineWorkPoolFactory.getInstance().stop()");
        // If stopping the pool throws, the exception leaves destroy and CacheHelper.stop is not
        // reached.
        MachineWorkPoolFactory.getInstance().stop();
        logger.info("Invoke CacheHelper.stop()");
        CacheHelper.stop();
    }
}
