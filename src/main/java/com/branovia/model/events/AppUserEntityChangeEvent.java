/*
 * Event carrying an AppUser change, with AppUser recorded as its type.
 */
package com.branovia.model.events;

import com.branovia.model.AppUser;

public class AppUserEntityChangeEvent extends EntityChangeEvent<AppUser> {

  public AppUserEntityChangeEvent(Object source) {
    super(source);
    setType(AppUser.class);
  }
}
