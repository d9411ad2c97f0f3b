/*
 * Declares the confirmation contract specialised for removing a Tag.
 */
package com.branovia.event.confirmation;

import com.branovia.model.Tag;

public interface TagRemoveConfirmation extends OperationConfirmation<Tag> {
}
