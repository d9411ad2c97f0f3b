/*
 * Queries, creates, locks and removes AgentTask rows, which point to an Activity and are joined to
 * AgentTaskItem rows. Most lookups are criteria queries on status, action, start time or the
 * activity's creating user, ordered by id or createDate descending. The two item-based finders use
 * JPQL with positional parameters bound to collections for IN lists. New tasks start with status
 * NONE and a creation date from the injected time service. Cleanup offers a native sweep for tasks
 * without items and a bulk delete by ids. lock lets a caller take a row lock inside its own
 * transaction.
 */
package com.branovia.dao;

import com.branovia.core.time.services.TimeService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskStatus;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AgentTaskDao extends BaseEntityDao<AgentTask, Long> {

	@Autowired
	private TimeService timeService;
	
	@Override
	public Class<AgentTask> getBaseEntity() {
		return AgentTask.class;
	}

		
	@Override
	public List<AgentTask> getAll(){
		Query query = this.em.createQuery("select at from AgentTask at order by at.id desc");
		return query.getResultList();
	}
	
	public List<AgentTask> getAllNonCompleted(){
		
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentTask> criteria = builder.createQuery(AgentTask.class);
        Root<AgentTask> root = criteria.from(AgentTask.class);
        // COMPLETED and FAILED are treated as the two finished states; every other status,
        // including NONE, counts as not completed. Under SQL comparison rules, a row whose status
        // is null fails both inequalities and is left out.
        criteria.where(builder.and(
        		builder.notEqual(root.get("status"), AgentTaskStatus.COMPLETED),
        		builder.notEqual(root.get("status"), AgentTaskStatus.FAILED)));
        criteria.orderBy(builder.desc(root.get("id")));
        
        TypedQuery<AgentTask> query = this.em.createQuery(criteria);		
        return query.getResultList();		
		
	}
	
	public List<AgentTask> find(AgentTaskAction taskAction, AgentTaskStatus taskStatus){
		
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentTask> criteria = builder.createQuery(AgentTask.class);
        Root<AgentTask> root = criteria.from(AgentTask.class);
        criteria.where(builder.and(
        		builder.equal(root.get("action"), taskAction),
        		builder.equal(root.get("status"), taskStatus)));
        
        TypedQuery<AgentTask> query = this.em.createQuery(criteria);		
        return query.getResultList();		
		
	}
	
	public AgentTask findByRefId(String refId){
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentTask> criteria = builder.createQuery(AgentTask.class);
        Root<AgentTask> root = criteria.from(AgentTask.class);
        // refId is expected to be unique. No match yields null, while several matches throw
        // NonUniqueResultException from getSingleResult.
        criteria.where(builder.equal(root.get("refId"), refId));
        TypedQuery<AgentTask> query = this.em.createQuery(criteria);
        
        AgentTask result = null;
        
        try{
        	result = query.getSingleResult();
        } catch (NoResultException nre){
        	
        }
        
        return result;
        
	}	
	
	public List<AgentTask> findRegistrationTasksByTime(Date installionStartTime){
		
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentTask> criteria = builder.createQuery(AgentTask.class);
        Root<AgentTask> root = criteria.from(AgentTask.class);        
        criteria.orderBy(builder.desc(root.get("createDate")));
		// greaterThan is strict, so a task whose startDate equals the given time is excluded.
		// Filtering uses startDate, while ordering uses createDate.
		ParameterExpression<Date> fromTime = builder.parameter(Date.class, "fromTime");
		Path<Date> startDateColom = root.get("startDate");
		criteria.where(builder.and(builder.equal(root.get("action"), AgentTaskAction.REGISTER),
									builder.greaterThan(startDateColom, fromTime)));                							

        TypedQuery<AgentTask> query = this.em.createQuery(criteria);
        query.setParameter("fromTime", installionStartTime);		
        List<AgentTask> result =  null;
        
        try {
        	result =  query.getResultList();
        } catch (NoResultException e){
        	
        }
        
        return result;
		
	}
	
	public List<AgentTask> getTasks(AgentTaskStatus status){

        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentTask> criteria = builder.createQuery(AgentTask.class);
        
        Root<AgentTask> root = criteria.from(AgentTask.class);        
        criteria.orderBy(builder.desc(root.get("createDate")));        
        criteria.where(builder.equal(root.get("status"), status));                							

        TypedQuery<AgentTask> query = this.em.createQuery(criteria);
        return query.getResultList();
	}
	
	public List<AgentTask> getTasksByUser(AgentTaskStatus status, AppUser user){

        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<AgentTask> criteria = builder.createQuery(AgentTask.class);
        Root<AgentTask> root = criteria.from(AgentTask.class);        
        criteria.orderBy(builder.desc(root.get("createDate")));        
        // Returned tasks must have the given status and an activity whose createUser equals the
        // given user, newest createDate first.
        criteria.where(builder.and(
        		builder.equal(root.get("status"), status),
        		builder.isNotNull(root.get("activity")),
        		builder.equal(root.get("activity").get("createUser"), user)));

        TypedQuery<AgentTask> query = this.em.createQuery(criteria);

        return query.getResultList();
        
	}
	
	/**
	 * A new task is built and persisted on each call. Unlike the commandId overload, this one does
	 * not add the task to the activity's in-memory task list.
	 */
	public AgentTask ensure(Activity activity, AgentTaskAction action){
		AgentTask task = new AgentTask();
		task.setActivity(activity);
		task.setAction(action);
		task.setStatus(AgentTaskStatus.NONE);
		task.setCreateDate(timeService.readCurrentDate());
		persist(task);
		
		return task;
	}
	
	/**
	 * The task gets action NONE. Because getTasks is called on activity, activity must not be null
	 * here.
	 */
	public AgentTask ensure(Activity activity, String commandId){
		AgentTask task = new AgentTask();
		task.setActivity(activity);
		task.setCommandId(commandId);
		task.setAction(AgentTaskAction.NONE);
		task.setStatus(AgentTaskStatus.NONE);
		task.setCreateDate(timeService.readCurrentDate());
		
		persist(task);
		// Adding the new task to the activity's list keeps that list in step with the persisted
		// task inside the current persistence context.
		activity.getTasks().add(task);
		
		return task;
	}
	
	/**
	 * Takes a DB row lock on the task by issuing a no-op update and flushing it.
	 */
	public void lock(Long id){
		// Setting id to itself changes no data. The flush sends the update to the database at this
		// call rather than at commit, so the lock is taken now and held until the surrounding
		// transaction ends.
		this.em.createQuery("update AgentTask a set a.id = a.id where a.id = ?1").setParameter(1, id).executeUpdate();
	    this.em.flush();
	}
	
	
	/**
	 * The left outer join on agent_task_item.task_id keeps only tasks with no item row. Running
	 * this before ActivityDao.deleteActivitiesWithoutTasks lets that sweep also remove activities
	 * left without tasks here.
	 */
	public int deleteTasksWithoutTaskItems(){
		String query = "DELETE FROM agent_task"+
						" WHERE id IN (SELECT a.id"+
						" FROM agent_task a"+
						" LEFT OUTER JOIN agent_task_item at"+
						" ON at.task_id = a.id "+
						" WHERE at.id IS NULL)";
		return this.em.createNativeQuery(query).executeUpdate();
	}
	
	public void deleteByIds(Collection<Long> ids) {
		// This JPQL bulk delete bypasses the persistence context, so AgentTask instances already
		// loaded in it are not updated or detached.
		this.em.createQuery("DELETE FROM AgentTask task WHERE task.id in ?1")
		.setParameter(1, ids)
		.executeUpdate();
	}
	
	public List<AgentTask> findByStatusesByAgentTaskItems(List<AgentTaskStatus> statuses, List<Long> taskItemIds){
		// Returns tasks linked to any of the given item ids whose status is not in the list. With
		// no DISTINCT, a task linked to several matching items appears once per match.
		return this.em.createQuery("SELECT at FROM AgentTask at JOIN AgentTaskItem ati ON at.id = ati.task.id WHERE NOT (at.status in ?1) AND  ati.id IN ?2", AgentTask.class).setParameter(1, statuses).setParameter(2, taskItemIds).getResultList();
	}
	
	public List<AgentTask> findByStatusesAndEndpoint(List<AgentTaskStatus> statuses, EndpointServer server){
		// Matches tasks whose status is in the list and that have an item whose vm is the given
		// server; as above, one row per matching item.
		String query = "SELECT at FROM AgentTask at JOIN AgentTaskItem ati ON at.id = ati.task.id WHERE at.status in ?1 AND ati.vm = ?2";
	
		return this.em.createQuery(query, AgentTask.class).setParameter(1, statuses).setParameter(2, server).getResultList();
	}
	
	
}
