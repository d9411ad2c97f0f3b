/*
 * Creates and removes Activity records and lists them newest first. Every ensure overload funnels
 * into the three-argument form, which stamps the creation date from the injected time service and
 * persists a new row. Removal works either by an explicit id list or through a native SQL sweep of
 * activities that have no agent_task rows.
 */
package com.branovia.dao;

import com.branovia.core.time.services.TimeService;
import com.branovia.model.Activity;
import com.branovia.model.AppUser;

import java.util.Collection;
import java.util.List;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ActivityDao extends BaseEntityDao<Activity, Long>{
	
	@Autowired
	private TimeService timeService;
	
	@Override
	public List<Activity> getAll() {
        CriteriaBuilder builder = this.em.getCriteriaBuilder();
        CriteriaQuery<Activity> criteria = builder.createQuery(Activity.class);
        Root<Activity> root = criteria.from(Activity.class);
        // Sorting by createDate descending puts the most recently created activity first.
        criteria.orderBy(builder.desc(root.get("createDate")));

        TypedQuery<Activity> query = this.em.createQuery(criteria);
		return query.getResultList();
	}
	
	public Activity ensure(){
		return ensure(null, (AppUser)null);
	}
	
	public Activity ensure(AppUser user){
		return ensure(null, user);
	}
	
	/**
	 * Despite the name, no existing activity is looked up: each call builds and persists a fresh
	 * one, and ticketId and user may be null.
	 */
	public Activity ensure(String ticketId, AppUser user){
		Activity activity = new Activity();
		activity.setTicketId(ticketId);
		activity.setCreateDate(timeService.readCurrentDate());
		activity.setCreateUser(user);
		    
		persist(activity);
		return activity; 
	}
	
	public void deleteByIds(Collection<Long> ids) {
		this.em.createQuery("DELETE FROM Activity a WHERE a.id in ?1")
		.setParameter(1, ids)
		.executeUpdate();
	}
	
	/**
	 * The left outer join keeps only activities with no matching agent_task row. The returned int
	 * is the number of rows deleted.
	 */
	public int deleteActivitiesWithoutTasks(){
		String query = "DELETE FROM activity"+
						" WHERE id IN (SELECT a.id"+
						" FROM activity a"+
						" LEFT OUTER JOIN agent_task at"+
						" ON at.activity_id = a.id "+
						" WHERE at.id IS NULL)";
		return this.em.createNativeQuery(query).executeUpdate();
		
	}
	
	@Override
	public Class<Activity> getBaseEntity() {
		return Activity.class;
	}

}
