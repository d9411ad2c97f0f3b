/*
 * Spring Data JPA queries over Vai. They match a Vai to a machine's OS family, architectures and
 * OS plus a tool name and version, look up vais by tool names, and find vais by unique name.
 */
package com.branovia.core.agents.repositories;

import com.branovia.core.agents.entities.Vai;
import com.branovia.management.os.entities.Os;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface VaiRepository extends JpaRepository<Vai, Long>
{
  /**
   * The Os passed as ?3 must be an element of the Vai's supportedOs collection. Results come
   * highest virtualVersion first, so index 0 is the newest matching Vai.
   */
  @Query("select vai from Vai vai where vai.osFamily = ?1 and vai.architecture in ?2 and ?3 member of vai.supportedOs and vai.toolName = ?4 and vai.toolVersion = ?5 order by vai.virtualVersion desc")
  List<Vai> findByToolAndMachinePropertiesOrderedByVirtualVersion(OsFamily osFamily, Collection<OsArchitecture> architectures, Os os, String toolName, String toolVersion);

  @Query("select distinct vai from Vai vai where vai.toolName in ?1")
  List<Vai> findDistinctByToolNameIn(List<String> toolNames);

  /**
   * Results are ordered by descending virtualVersion, the same as the machine-matching query.
   */
  @Query("select distinct vai from Vai vai where vai.toolName in ?1 and vai.toolVersion = ?2 order by vai.virtualVersion desc")
  List<Vai> findDistinctByToolNameInAndVersion(List<String> toolNames, String version);

  List<Vai> findByUniqueName(String uniqueName);

}
