package com.branovia.queryengine.searchdef;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Holds the settings for a search field that is matched through a sub-query on another entity.
 * These are the id type of the main entity, the sub-entity class, the sub-entity's many-to-one
 * field pointing back at the main entity, and the main entity's id field. For example,
 * BranoviaModelSearchDef passes Long, EndpointVagent, "endpointServer" and "id". All four values
 * are fixed at construction and exposed only through getters.
 */
public class SubQueryFieldSearchDef <MainEntity, SubEntity, MainEntityId extends Comparable<MainEntityId> > implements FieldSearchDef {

    private final Class<MainEntityId> mainEntityIdClass;
    private final Class<SubEntity> subEntityClass;
    private final String manyToOneFieldName;
    private final String mainEntityIdFieldName;
    
    
	public SubQueryFieldSearchDef(Class<MainEntityId> mainEntityIdClass,
			Class<SubEntity> subEntityClass, String manyToOneFieldName, String mainEntityIdFieldName) {
		this.mainEntityIdClass = mainEntityIdClass;
		this.subEntityClass = subEntityClass;
		this.manyToOneFieldName = manyToOneFieldName;
		this.mainEntityIdFieldName = mainEntityIdFieldName;
	}

	public Class<MainEntityId> getMainEntityIdClass() {
		return mainEntityIdClass;
	}
	public Class<SubEntity> getSubEntityClass() {
		return subEntityClass;
	}
	public String getManyToOneFieldName() {
		return manyToOneFieldName;
	}
    public String getMainEntityIdFieldName() {
    	return mainEntityIdFieldName;
    }

    @Override
    public String toString() {
        // Prints the four field values by reflection in simple style.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
