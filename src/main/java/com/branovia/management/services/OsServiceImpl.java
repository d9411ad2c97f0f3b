/*
 * Serves read-only lookups of operating system records to any caller by delegating to the
 * repository. The varargs read wraps its array as a list and reuses the collection read, which
 * queries only when names are given. The no-argument read returns every record sorted by name.
 */
package com.branovia.management.services;

import com.branovia.management.os.entities.Os;
import com.branovia.management.os.services.OsService;
import com.branovia.management.repositories.OsRepository;
import com.branovia.os.OsName;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link OsService} Implementation.
 */
@Service
public final class OsServiceImpl implements OsService {

  /** The {@link OsRepository} instance. */
  @Autowired
  private OsRepository osRepository;

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public Collection<Os> read(OsName... osNames) {
    Collection<Os> result = Collections.emptyList();
    // A null or empty array skips the lookup and returns the shared immutable empty list.
    if (ArrayUtils.isNotEmpty(osNames)) {
      result = read(Arrays.asList(osNames));
    }
    return result;
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public Collection<Os> read(Collection<OsName> osNames) {
    Collection<Os> result = Collections.emptyList();
    // A null or empty collection also returns the empty list, so the repository's "in" query is
    // never run without names.
    if (CollectionUtils.isNotEmpty(osNames)) {
      result = osRepository.findByNameIn(osNames);
    }
    return result;
  }

  @Override
  @Transactional(readOnly = true)
  @PermitAll
  public List<Os> read() {
    return osRepository.findAllByOrderByNameAsc();
  }

}
