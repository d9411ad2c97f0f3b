/*
 * Groups three id-and-display-name DTO types; each passes itself to BaseDto so inherited setters
 * chain.
 */
package com.branovia.management.compliance.suppression.dtos;

import com.branovia.rest.dtos.BaseDto;

public abstract class ComplianceSuppressionSubDto {

	public static class Rule extends BaseDto<Rule> {
	}

	public static class Endpoint extends BaseDto<Endpoint> {
	}

	public static class User extends BaseDto<User> {
	}

}
