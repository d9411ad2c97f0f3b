package com.branovia.es.sm;

import com.branovia.es.constraints.ResourcesHandle;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.Agent;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.DriverType;
import com.branovia.es.data.VlinkCommand;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Extends Serializable, so implementations need serializable non-transient fields.
 * Loggers are therefore kept in static fields.
 */
public interface RequestState extends Serializable {

    public List<VlinkCommand> getVLinkCommandList();

    public ActionTypeEnum getAction();

    /**
     * Shortcut to getAction() and getParentAction() in both non composite
     * request state and CompositeRequestState
     * 
     * @return action and parent action together when parent exist, else only
     *         action
     */
    public String getActionNameAndParent();

    /**
     * 
     * @return agent
     */
    public Agent getAgent();

    public BaseServer getBaseServer();

    public String getRequestId();

    public RequestTiming getTiming();

    public ResourcesHandle getCommandHandle();
    public void setCommandHandle(ResourcesHandle commandHandle);

    public boolean isUserGeneratedCommandAndFirstExecution();

    public boolean isUserGeneratedCommand();
    
    public boolean isCommandRelevantToExecute();

    public void addDriverWhichWasTried(DriverType driver);
    
    public void addExceptionToDriver(DriverType driver,Exception e);
    
    public Long getCreatedUserId();
    
    public String getCreatedUserName();
    
    public Map<DriverType,Exception> getAllTriedDrivers();
    
    public void setDelayed();
    
    public boolean isDelayed();
    
    /**
     * Also Serializable, since request states that hold a timing are serialized with it.
     */
    public interface RequestTiming extends Serializable
    {
	public void communicationProcessStart();

	public void communicationProcessEnd();

	public long getTotalCommunicationAndDelayTimeInMili();
    }
}
