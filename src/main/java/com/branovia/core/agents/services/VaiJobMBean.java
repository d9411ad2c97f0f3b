/*
 * Exposes the folder sync as a JMX operation that calls the same VaiJob.checkFolderChanges used by
 * the scheduler, so a pass can be forced between timed runs.
 */
package com.branovia.core.agents.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

@Component
@ManagedResource("com.branovia.jmx:name=VaiJob")
public class VaiJobMBean {
    @Autowired
    private VaiJob vaiJob;

    @ManagedOperation
    public void syncVaiFolder(){
        vaiJob.checkFolderChanges();
    }

}
