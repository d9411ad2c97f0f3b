/*
 * Plain set of driver type constants, with no data or behavior.
 */
package com.branovia.es.data;

public enum DriverType {
	VSPHERE,
	CIFS,
        WEB,
	SSH,
	WINRM_SMB,
	SMB2,
	AZUREVMEXT
}
