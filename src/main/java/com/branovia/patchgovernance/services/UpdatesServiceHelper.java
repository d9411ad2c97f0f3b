/*
 * Declares one operation that turns a name string into a creation Date.
 */
package com.branovia.patchgovernance.services;

import java.util.Date;

public interface UpdatesServiceHelper {

    Date parseCreationTime(String name);

}
