/*
 * Groups five empty nested types, each extending BaseDto with itself as the type argument. They
 * serve as typed references to a rule, endpoint, user, suppression or tool.
 */
package com.branovia.management.compliance.exceptions.dtos;

import com.branovia.rest.dtos.BaseDto;

public abstract class ComplianceExceptionSubDto {

	public static class Rule extends BaseDto<Rule>{
	}
	
	public static class Endpoint extends BaseDto<Endpoint>{
	}
	
	public static class User extends BaseDto<User>{
	}
	
	public static class Suppression extends BaseDto<Suppression>{
	}
	
	public static class Tool extends BaseDto<Tool>{
	}
}
