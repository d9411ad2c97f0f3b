/*
 * Blocks deleting a tag while smart groups have filters that use it, and builds the message that
 * names those groups.
 */
package com.branovia.computergroups.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.event.confirmation.TagRemoveConfirmation;
import com.branovia.model.Tag;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TagRemoveConfirmationBySmartGroup implements TagRemoveConfirmation {
    @Autowired
    private SmartGroupService smartGroupService;
    /**
     * Per-thread, so that getMessage, called on the same thread after confirm, reads the names
     * confirm found.
     */
    private ThreadLocal<List<String>> smartGroupNames = new ThreadLocal<>();

    @Override
    public boolean confirm(Tag tag) {
        // Only a non-null tag refreshes the list; deletion is allowed when the list is null or
        // empty.
        if (tag != null) {
            smartGroupNames.set(smartGroupService.getSmartGroupNamesWithFilterByTagName(tag.getName()));
        }
        return CollectionUtils.isEmpty(smartGroupNames.get());
    }

    public String getMessage() {
        // The group names are joined with <br> into the localized message's single argument.
        return Messages.message("tag.delete.confirm.limitation.rule", new String[]{String.join("<br>", smartGroupNames.get())});
    }
}
