/*
 * Three matching modes, named substring, ip and equals.
 */
package com.branovia.model.shared;

public enum MatcherType {
	substring, ip, equals;

}
