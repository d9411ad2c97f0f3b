/*
 * Reacts to application user change events: when a user is removed, it asks the saved filter
 * service to move filter ownership from the removed user to the first admin user. Events of any
 * other action are only logged.
 */
package com.branovia.computergroups.events;

import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.event.EventLogger;
import com.branovia.model.AppUser;
import com.branovia.model.events.AppUserEntityChangeEvent;
import com.branovia.model.events.EntityAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class AppUserEventListener {

  private SavedFilterService savedFilterService;

  private NewUserService userService;

  @Autowired
  public AppUserEventListener(SavedFilterService savedFilterService,
      NewUserService userService) {
    this.savedFilterService = savedFilterService;
    this.userService = userService;
  }

  @EventListener
  public void onEntityChangeEvent(AppUserEntityChangeEvent event) {
    EventLogger.get().info("Event: " + event);
    if (event.getAction() == EntityAction.REMOVE) {
      // The admin is looked up again on each REMOVE event rather than held in a field, so it is
      // whichever admin comes first when the removal happens.
      AppUser admin = userService.readFirstAdminUser();
      savedFilterService.changeFilterOwner(event.getEntity(), admin);
    }
  }
}
