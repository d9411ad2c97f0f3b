/*
 * Holds the state shared while one criteria query is built (entity manager, criteria builder,
 * local root and its class, query and search definitions) and turns dotted field names into
 * Criteria paths. Each intermediate segment becomes an attribute get when the metamodel marks it
 * embedded, and a LEFT join otherwise. Every resolved prefix is cached under its dotted name, so
 * fields that share a prefix reuse one join. The cache is keyed by name alone, not by root, so a
 * cached path is returned even when another root is passed.
 */
package com.branovia.queryengine;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.criteria.AbstractQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.From;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.Attribute;

public class QueryBuilderData<ROOT_ENTITY_CLASS, RESULT_CLASS> {
    private EntityManager entityManager;
    private CriteriaBuilder builder;
    private Root<ROOT_ENTITY_CLASS> localRoot;
    private Class<ROOT_ENTITY_CLASS> localRootClass;
    private ModelSearchDef modelSearchDef;
    private AbstractQuery<RESULT_CLASS> localQuery;
    private EntitySearchDef localRootSearchDef;

    // Cache of resolved paths, keyed by dotted field name
    private final Map<String, Path> pathMap = new HashMap<>();

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public CriteriaBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(CriteriaBuilder builder) {
        this.builder = builder;
    }

    public Root<ROOT_ENTITY_CLASS> getLocalRoot() {
        return localRoot;
    }

    public void setLocalRoot(Root<ROOT_ENTITY_CLASS> localRoot) {
        this.localRoot = localRoot;
    }

    public Class<ROOT_ENTITY_CLASS> getLocalRootClass() {
        return localRootClass;
    }

    public void setLocalRootClass(Class<ROOT_ENTITY_CLASS> localRootClass) {
        this.localRootClass = localRootClass;
    }

    public ModelSearchDef getModelSearchDef() {
        return modelSearchDef;
    }

    public void setModelSearchDef(ModelSearchDef modelSearchDef) {
        this.modelSearchDef = modelSearchDef;
    }

    public AbstractQuery<RESULT_CLASS> getLocalQuery() {
        return localQuery;
    }

    public void setLocalQuery(AbstractQuery<RESULT_CLASS> localQuery) {
        this.localQuery = localQuery;
    }

    public EntitySearchDef getLocalRootSearchDef() {
        return localRootSearchDef;
    }

    public void setLocalRootSearchDef(EntitySearchDef localRootSearchDef) {
        this.localRootSearchDef = localRootSearchDef;
    }

    /**
     * If resolution throws IllegalStateException, the whole cache is discarded and the name is
     * resolved once more from the given root, with fresh joins; a second failure propagates to the
     * caller.
     */
    public Path resolveFieldPath(Path root, String fieldName) {
        try {
            return resolve(root, fieldName, 0);
        } catch (IllegalStateException ignore) {
            pathMap.clear();
            return resolve(root, fieldName, 0);
        }
    }

    /**
     * Recurses one dotted segment at a time. For "a.b.c" it caches the join for "a", then the join
     * for "a.b" (short name "b", made from the "a" path), and finally resolves "c" under "a.b" and
     * caches it as "a.b.c".
     */
    private Path resolve(Path root, String fieldName, int startPos) {

        int pointIndex = fieldName.indexOf('.', startPos);

        if (pointIndex < 0) {
            return resolvePath(root, fieldName, fieldName.substring(startPos));
        }

        String parentFieldName = fieldName.substring(0, pointIndex);
        Path parentPath;

        if (pathMap.containsKey(parentFieldName)) {
            parentPath = pathMap.get(parentFieldName);
        } else {
            int lastDotIndex = parentFieldName.lastIndexOf(".");
            String parentFieldShortName = parentFieldName.substring(lastDotIndex < 0 ? 0: lastDotIndex+1);
            // The relation type is looked up on the metamodel entity for the current path's Java
            // type. A LEFT join keeps root rows whose related object is missing, and the cast to
            // From needs the current path to be a root or a join.
            if (Attribute.PersistentAttributeType.EMBEDDED == getRelationType(root, parentFieldShortName)) {
                parentPath = root.get(parentFieldShortName);
            } else {
                parentPath = ((From) root).join(parentFieldShortName, JoinType.LEFT);
            }
            pathMap.put(parentFieldName, parentPath);
        }
        return resolve(parentPath, fieldName, pointIndex + 1);
    }

    private Attribute.PersistentAttributeType getRelationType(final Path root, final String fieldName) {
        return entityManager.getMetamodel().entity(root.getJavaType()).getAttribute(fieldName).getPersistentAttributeType();
    }

    /**
     * Leaves are cached under the full dotted name, so "a.b.c" and "x.c" are separate entries even
     * though both end in "c".
     */
    private Path resolvePath(Path root, String fullFieldName, String fieldName) {
        if (pathMap.containsKey(fullFieldName)) {
            return pathMap.get(fullFieldName);
        } else {
            Path path = root.get(fieldName);
            pathMap.put(fullFieldName, path);
            return path;
        }
    }
}
