package com.branovia.es.async;

import java.io.IOException;
import java.io.Writer;

public interface MachineWorkPool {


    /**
     * Default priority for insertToQueue. In the executer's queue a higher number runs first, so 5
     * beats this default.
     */
    public static final int DEFAULT_MESSAGE_PRIORITY = 4;


    public void initialize();



    /**
     * Start the consumer threads
     */
    public void startConsumers();



    public void stop() throws Exception;

    /**
     * Insert a message into the queue, right away or after the given delay. <br>
     * 
     * */
    void insertToQueue(final String vlinkId, final long delayInMillis,
                    int priority);

    void dumpQueueContentTo(Writer w) throws IOException;

    /**
     * True only while an immediate task for this id waits in the consumer queue and has not
     * started.
     */
    boolean isMachineInQueue(String vlinkId);


}
