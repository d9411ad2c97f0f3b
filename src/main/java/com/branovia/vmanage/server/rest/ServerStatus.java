/*
 * The two status labels that ServerStatisticsDto groups server counts by.
 */
package com.branovia.vmanage.server.rest;

public enum ServerStatus {
	OK, UNMANAGED
}
