/*
 * Migration group as sent to the UI, with its VM count in numServers.
 */
package com.branovia.amp.controllers;

class GroupDto {
	public long id;
	public String name;
	public long numServers;
	public Boolean selected;
}
