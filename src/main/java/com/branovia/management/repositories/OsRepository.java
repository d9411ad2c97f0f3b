package com.branovia.management.repositories;

import com.branovia.management.os.entities.Os;
import com.branovia.os.OsName;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * repository for {@link Os} entities.
 */
public interface OsRepository extends JpaRepository<Os, Long> {

  /**
   * return a collection of {@link Os} with the specified {@link com.branovia.os.OsName}.
   * 
   * @param osNames
   *          the names of the operating systems
   * @return the {@link Os} collection.
   */
  @Query("select o from Os o where o.name in ?1")
  Collection<Os> findByNameIn(Collection<OsName> osNames);

  /**
   * return all available operating systems ordered by name.
   * 
   * @return available {@link Os} list.
   */
  List<Os> findAllByOrderByNameAsc();
}
