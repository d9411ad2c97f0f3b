/*
 * Declares read-only tag lookups by one id, several ids or one source, or of all tags at once.
 */
package com.branovia.core.tags.services;

import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;

import java.util.List;
import java.util.Set;

public interface TagReaderService {

    Set<Tag> readByIds(Long... ids);

    Tag readById(Long id);

    Set<Tag> readAll();

    List<Tag> readBySource(TagSource source);
}
