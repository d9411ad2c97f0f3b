package com.branovia.queryengine.searchdef;

import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.entities.NullValueStrategy;

/**
 * Registers typed field definitions on one EntitySearchDef passed in at construction, and returns
 * itself from every method so calls can be chained. The overloads without a NullValueStrategy use
 * FIELD.
 */
public class EntitySearchDefBuilderImpl implements EntitySearchDefBuilder {
	
	private final EntitySearchDef entitySearchDef;

	public EntitySearchDefBuilderImpl(EntitySearchDef entitySearchDef) {
		this.entitySearchDef = entitySearchDef;
	}

	/**
	 * Each call registers the field under its query name. The field is read from the given JPA
	 * path with the given null strategy.
	 */
	@Override
	public EntitySearchDefBuilder addStringField(String name, String jpaPath,
			NullValueStrategy nullValueStrategy) {
		entitySearchDef.addFieldSearchDef(name,
				new StringFieldSearchDef(jpaPath, nullValueStrategy));
		return this;
	}

	@Override
	public EntitySearchDefBuilder addStringField(String name, String jpaPath) {
		return addStringField(name, jpaPath, NullValueStrategy.FIELD);
	}

	@Override
	public EntitySearchDefBuilder addIntegerField(String name, String jpaPath) {
		entitySearchDef.addFieldSearchDef(name, new IntegerFieldSearchDef(
				jpaPath, NullValueStrategy.FIELD));
		return this;
	}

	@Override
	public EntitySearchDefBuilder addLongField(String name, String jpaPath, NullValueStrategy nullValueStrategy) {
		entitySearchDef.addFieldSearchDef(name, new LongFieldSearchDef(
				jpaPath, nullValueStrategy));
		return this;
	}

    @Override
    public EntitySearchDefBuilder addLongField(final String name,
            final String jpaPath) {
		return addLongField(name, jpaPath, NullValueStrategy.FIELD);
    }

	@Override
	public EntitySearchDefBuilder addBooleanField(String name, String jpaPath) {
		entitySearchDef.addFieldSearchDef(name, new BooleanFieldSearchDef(
				jpaPath, NullValueStrategy.FIELD));
		return this;
	}

	@Override
	public EntitySearchDefBuilder addDateField(String name, String jpaPath) {
		entitySearchDef.addFieldSearchDef(name, new DateFieldSearchDef(
				jpaPath, NullValueStrategy.FIELD));
		return this;
	}

	/**
	 * Every constant of the enum is registered by its name, which makes the whole enum searchable
	 * by name. EnumFieldSearchDef lower-cases the names, so RUNNING and Running both match.
	 */
	@Override
	public <E extends Enum<E>> EntitySearchDefBuilder addEnumField(String name,
			String jpaPath, Class<E> enumClass) {
		EnumFieldSearchDef<E> def = new EnumFieldSearchDef<E>(jpaPath,
				NullValueStrategy.FIELD);
		for (E enumValue : enumClass.getEnumConstants()) {
			def.addNameToValueMapping(enumValue.name(), enumValue);
		}
		entitySearchDef.addFieldSearchDef(name, def);
		return this;
	}

	/**
	 * Accepted only so builder chains stay unbroken. Nothing is added to the EntitySearchDef, so
	 * the name cannot be used as a search field.
	 */
	@Override
	public EntitySearchDefBuilder addSubField(String name, String jpaPath,
			NullValueStrategy strategy) {
		// sub fields are not registered
		return this;
	}

	/**
	 * Registers a DumbSearchDef, whose literal is always null.
	 */
	@Override
	public EntitySearchDefBuilder addDumbField(String name, String jpaPath) {
		entitySearchDef.addFieldSearchDef(name, new DumbSearchDef(
				jpaPath, NullValueStrategy.FIELD));
		return this;
	}

}
