/*
 * Binds BaseEntityDao to Library entities and adds no queries of its own.
 */
package com.branovia.dao;

import com.branovia.model.Library;

import org.springframework.stereotype.Repository;

@Repository
public class LibraryDao extends BaseEntityDao<Library, Long> {

  @Override
  public Class<Library> getBaseEntity() {
    return Library.class;
  }

}
