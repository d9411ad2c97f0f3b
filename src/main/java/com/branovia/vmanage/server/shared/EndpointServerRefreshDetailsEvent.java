/*
 * Fixes the refresh event type to ENDPOINT_SERVER while reusing the inherited id sets and merge
 * rules.
 */
package com.branovia.vmanage.server.shared;

import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

public class EndpointServerRefreshDetailsEvent extends DefaultRefreshDetailsEvent {
	
	/**
	 * Shadows the parent's field; the overridden getter returns this one, so even the no-argument
	 * form reports ENDPOINT_SERVER.
	 */
	private RefreshEventType refreshEventType = RefreshEventType.ENDPOINT_SERVER;

	@Override
	public RefreshEventType getRefreshEventType() {
		return this.refreshEventType;
	}
	
	 public EndpointServerRefreshDetailsEvent(){
	        
	    }
	
	public EndpointServerRefreshDetailsEvent(RefreshEventDetails.RefreshDetailsEventType type, long ...ids){
		super(RefreshEventType.ENDPOINT_SERVER, type, ids);
	}
}
