/*
 * Describes a backend for query results, each field bound by DtoQueryField to a JPA path.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.queryengine.annotations.DtoQueryField;

import java.util.Date;

public class BackendDto extends Entity {

	@DtoQueryField(jpaFieldName = "id")
	private Long id;
	@DtoQueryField(jpaFieldName = "name")
	private String name;
	/**
	 * tool is read three steps deep, through plugin and its descriptor.
	 */
	@DtoQueryField(jpaFieldName = "plugin.descriptor.tool")
	private String tool;
	/**
	 * The three endPointServer fields all read through the endpointServer relation.
	 */
	@DtoQueryField(jpaFieldName = "endpointServer.id")
	private String endPointServerId;
	@DtoQueryField(jpaFieldName = "endpointServer.name")
	private String endPointServerName;
	@DtoQueryField(jpaFieldName = "endpointServer.ip")
	private String endPointServerIp;
	@DtoQueryField(jpaFieldName = "createdBy.username")
	private String createdBy;
	/**
	 * The field name differs from its path: lastDiscoveryRunDate reads discoveryDate.
	 */
	@DtoQueryField(jpaFieldName = "discoveryDate")
	private Date lastDiscoveryRunDate;

}
