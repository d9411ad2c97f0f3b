/*
 * Lists the operating system families a server can be reported with.
 */
package com.branovia.vmanage.server.rest;

public enum OsTypeDto {

	WINDOWS,
	
	LINUX,
	
	SOLARIS,
	
	AIX;
}
