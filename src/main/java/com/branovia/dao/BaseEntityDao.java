package com.branovia.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;

/**
 * Base of the JPA DAOs: reads, stores and removes the entity type that getBaseEntity names.
 *
 * @param <T> the entity type
 * @param <ID> the type of its primary key
 */
public abstract class BaseEntityDao<T, ID extends Serializable> {

    @PersistenceContext
    protected EntityManager em;

    public abstract Class<T> getBaseEntity();

    /**
     * The entity with this primary key, or null when there is none.
     */
    public T get(ID id) {
        return getEntity(id);
    }

    /**
     * The entities whose primary keys are given, as getEntityList.
     */
    public List<T> get(List<ID> ids) {
        return getEntityList(ids);
    }

    public T getEntity(ID id) {
        return em.find(getBaseEntity(), id);
    }

    /**
     * The entities whose primary keys are given; an empty collection gives an empty list.
     */
    public List<T> getEntityList(Collection<ID> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        return em.createQuery("select e from " + getBaseEntity().getSimpleName() + " e where e.id in ?1", getBaseEntity())
                .setParameter(1, ids)
                .getResultList();
    }

    public List<T> getAll() {
        CriteriaQuery<T> criteria = em.getCriteriaBuilder().createQuery(getBaseEntity());
        criteria.select(criteria.from(getBaseEntity()));
        return em.createQuery(criteria).getResultList();
    }

    public void persist(T entity) {
        em.persist(entity);
    }

    public T merge(T entity) {
        return em.merge(entity);
    }

    /**
     * Removes the entity; a detached one is first joined to the persistence context.
     */
    public void delete(T entity) {
        em.remove(em.contains(entity) ? entity : em.merge(entity));
    }

    /**
     * Writes the pending changes of the persistence context to the database.
     */
    public void flush() {
        em.flush();
    }

    /**
     * Writes the pending changes of the (managed) entity to the database and reads its state back.
     */
    public void refresh(T entity) {
        em.flush();
        em.refresh(entity);
    }

    /**
     * The first entity of the given type whose fields equal the given values, or null when none
     * does. fieldsAndValues alternates field names and values: "awsRegion", region, "instanceUuid", uuid.
     */
    protected <E> E findEntity(Class<E> entityClass, Object... fieldsAndValues) {
        List<E> results = createFindQuery(entityClass, "=", fieldsAndValues).setMaxResults(1).getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * The entities of the given type whose fields equal the given values (field names and values
     * alternate, as in findEntity). A null value matches nothing.
     */
    protected <E> List<E> findEntities(Class<E> entityClass, Object... fieldsAndValues) {
        return createFindQuery(entityClass, "=", fieldsAndValues).getResultList();
    }

    /**
     * The entities of the given type whose field starts with the given prefix.
     */
    protected <E> List<E> findEntitiesLike(Class<E> entityClass, String field, String prefix) {
        return createFindQuery(entityClass, "like", field, prefix + "%").getResultList();
    }

    /**
     * "path is null" when the value is null, "path = value" otherwise.
     */
    protected Predicate getEqualOrNullPredicate(Path<?> path, Object value, CriteriaBuilder builder) {
        return value == null ? builder.isNull(path) : builder.equal(path, value);
    }

    private <E> TypedQuery<E> createFindQuery(Class<E> entityClass, String operator, Object... fieldsAndValues) {
        StringBuilder jpql = new StringBuilder("select e from ").append(entityClass.getSimpleName()).append(" e");
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            jpql.append(i == 0 ? " where " : " and ")
                    .append("e.").append(fieldsAndValues[i]).append(' ').append(operator).append(" ?").append(i / 2 + 1);
        }
        TypedQuery<E> query = em.createQuery(jpql.toString(), entityClass);
        for (int i = 1; i < fieldsAndValues.length; i += 2) {
            query.setParameter(i / 2 + 1, fieldsAndValues[i]);
        }
        return query;
    }
}
