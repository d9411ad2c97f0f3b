/*
 * Lists the push account kinds, mostly one per OS family, plus an AWS Windows administrator
 * account.
 */
package com.branovia.model.shared;

public enum PushAccountType {
	WINDOWS,
	LINUX,
	AWS_WINDOWS_ADMIN,
	SOLARIS,
	AIX,
	MAC;
}
