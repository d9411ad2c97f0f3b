/*
 * Spring Data JPA repository for Tool entities. It offers derived finders by Vai and by name, JPQL
 * projections of ids and id/name pairs, and a conditional update of rulesPriorities. Tool listings
 * are split by whether the vais collection is empty ("native") or not ("managed"), and each
 * listing is sorted by name.
 */
package com.branovia.core.agents.repositories;

import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.Vai;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ToolRepository extends JpaRepository<Tool, Long>
{
  Tool findByVais(Vai vai);

  Tool findByName(String name);

  @Query("SELECT tool.id FROM Tool tool")
  List<Long> findAllIds();

  @Query("SELECT tool.id FROM Tool tool where tool.name in ?1")
  List<Long> findIdsByToolNameIn(Collection<String> toolsNames);

  /**
   * Each Object[] row holds the id at index 0 and the name at index 1, in the order of the select
   * clause.
   */
  @Query("SELECT tool.id, tool.name FROM Tool tool WHERE tool.id in ?1")
  List<Object[]> findIdAndNameByIds(Collection<Long> toolIds);

  /**
   * This works as a compare-and-set: the row changes only while its stored rulesPriorities still
   * equals ?2, and the returned count is 0 when another write changed it first.
   */
  @Modifying
  @Query(value = "UPDATE Tool tool set tool.rulesPriorities = ?3 where tool.id = ?1 and tool.rulesPriorities = ?2")
  int updateRulesPriorities(Long id, String initialRulesPriorities, String newRulesPriorities);

  @Query("SELECT tool from Tool tool where tool.vais is empty ORDER BY tool.name ASC")
  List<Tool> readAllNative();

  @Query("SELECT tool from Tool tool where tool.vais is empty and tool.id in ?1 ORDER BY tool.name ASC")
  List<Tool> readAllNative(Collection<Long> ids);

  @Query("SELECT tool from Tool tool where tool.vais is not empty ORDER BY tool.name ASC")
  List<Tool> readAllManaged();

  @Query("SELECT tool from Tool tool where tool.vais is not empty and tool.id in ?1 ORDER BY tool.name ASC")
  List<Tool> readAllManaged(Collection<Long> ids);

  /**
   * The inner join leaves out tools with no Vai and loads each tool's vais collection in the same
   * query.
   */
  @Query("select tool from Tool tool inner join fetch tool.vais")
  List<Tool> readAllIncludingVais();
}
