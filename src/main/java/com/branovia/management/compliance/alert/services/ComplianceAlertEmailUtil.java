package com.branovia.management.compliance.alert.services;

/**
 * One method serves every AlertType, so new constants need no change here.
 */
public interface ComplianceAlertEmailUtil {
/** reportAlert
 * 
 * Reports an alert of the given type along with its message.
 * 
 * @param aType - the alert type
 * @param typeMsg - the message to report with the alert.
 */
void reportAlert( AlertType aType, String typeMsg );
}
