/*
 * Pairs a workspace id with its key, set through the constructor or filled field by field by a
 * deserializer. It has no ignore-unknown annotation, so a default Jackson mapper fails on extra
 * JSON fields.
 */
package com.branovia.azureclient.amp;

public class AmpOmsWorkspaceDto {

	public String workspaceId;
	public String workspaceKey;
	
	public AmpOmsWorkspaceDto(String workspaceId, String workspaceKey) {
		this.workspaceId = workspaceId;
		this.workspaceKey = workspaceKey;
	}
	
	public AmpOmsWorkspaceDto() { 
		/* Default constructor used by deserializer. */ 
	}
}
