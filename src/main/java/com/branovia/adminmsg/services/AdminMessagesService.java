/*
 * Contract for reading the current admin message, adding one unless already active, and
 * deactivating messages by type.
 */
package com.branovia.adminmsg.services;

import com.branovia.adminmsg.entities.AdminMessage;
import com.branovia.adminmsg.entities.AdminMessageType;

public interface AdminMessagesService {
    AdminMessage getCurrentMessage();

    void addMessageIfNotActive(AdminMessage message);

    void deactivateMessagesOfType(AdminMessageType type);
}
