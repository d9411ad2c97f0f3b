/*
 * Declares a single lookup that returns the system's application user.
 */
package com.branovia.core.users.services;

import com.branovia.model.AppUser;

public interface SystemUserService {

    AppUser readSystemUser();
}
