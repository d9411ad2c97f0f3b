/*
 * Declares reading an application user by id, with a verify flag.
 */
package com.branovia.core.users.services;

import com.branovia.model.AppUser;

public interface UserReaderService {

    AppUser readById(long id, boolean verify);
}
