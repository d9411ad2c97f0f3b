/*
 * Run states shown to the UI; completed and failed runs both appear as FINISHED.
 */
package com.branovia.amp.controllers;

enum CurrentRunStatusDto {
	NOT_STARTED,
	RUNNING,
	FINISHED,
	CANCELLED
}
