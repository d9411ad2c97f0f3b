/*
 * Holds one page of a log as a value object: its text, start and end positions, the requested
 * size, and flags telling whether pages exist before and after it. Fields are set only by the
 * six-argument constructor; the empty constructor leaves them at zero, false and null.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Class which represents a portion of the file, used to allow paging. 
 *
 */
public class CLogPortion implements Serializable, IsSerializable{

    private static final long serialVersionUID = 1L;

    private long startPosition;
    private long endPosition;
    private int portionSize;
    private String log;
    private boolean hasNext;
    private boolean hasPrev;
    
    public CLogPortion(){
        
    }
    
    /**
     * The two flags come before the log text in the argument list, with hasNext ahead of hasPrev.
     */
    public CLogPortion(long startPosition, long endPosition, int portionSize, boolean hasNext, boolean hasPrev, String log){
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.log = log;
        this.portionSize = portionSize;
        this.hasNext = hasNext;
        this.hasPrev = hasPrev;
    }

    public long getStartPosition(){
        return startPosition;
    }

    public long getEndPosition(){
        return endPosition;
    }

    public String getLog(){
        return log;
    }

    /**
     * Widens the int field to long.
     */
    public long getPortionSize(){
        return portionSize;
    }
    
    public boolean hasNext(){
        return hasNext;
    }
    
    public boolean hasPrev(){
        return hasPrev;
    }
}
