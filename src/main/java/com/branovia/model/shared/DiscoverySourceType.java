/*
 * Six discovery source kinds: vSphere, EC2, ARM, ASM, AD and WSUS.
 */
package com.branovia.model.shared;

public enum DiscoverySourceType {
    VSPHERE,
    AMAZON_EC2,
    ARM,
    ASM,
    AD,
    WSUS
}
