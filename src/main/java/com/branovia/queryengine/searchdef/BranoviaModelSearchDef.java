/*
 * Builds the search definitions for the model entities as a Spring component, in two phases. The
 * constructor derives definitions from annotated DTO classes, one per model class, and then adds
 * extra fields by hand. After injection, init turns each EntitySearchDefinition bean into another
 * definition, keyed by the entity class named in its generic interface. That class-to-definition
 * map is kept so callers can fetch the original definition object.
 */
package com.branovia.queryengine.searchdef;

import com.branovia.core.backends.entities.Backend;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.EndpointNativeAgent;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.query.searchdeffactory.DtoAnnotationBasedEntitySearchDefFactory;
import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.ModelSearchDef;
import com.branovia.queryengine.entities.NullValueStrategy;
import com.branovia.vmanage.server.rest.AgentTaskDto;
import com.branovia.vmanage.server.rest.AgentTaskItemDto;
import com.branovia.vmanage.server.rest.AgentTaskLogEntryDto;
import com.branovia.vmanage.server.rest.BackendDto;
import com.branovia.vmanage.server.rest.EndpointNativeAgentDto;
import com.branovia.vmanage.server.rest.EndpointVAgentDto;
import com.branovia.vmanage.server.rest.Server;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BranoviaModelSearchDef extends ModelSearchDef {

    /**
     * Read only by init, which runs after injection; if nothing is injected it stays the empty
     * list and init registers nothing.
     */
    @Autowired(required=false)
    private final List<EntitySearchDefinition<?>> definitions = new ArrayList<>();
	/**
	 * Filled only by addDefinition, so entities registered in the constructor have no entry here.
	 */
	private final Map<Class<?>, EntitySearchDefinition<?>> classToDefinition = new HashMap<>();
	
	public BranoviaModelSearchDef() {
		addEntitySearchDefFor(AgentTaskLogEntryDto.class, AgentTaskLogEntry.class);
		
		// The returned definition is kept so an extra field can be added that the DTO annotations
		// do not describe.
		EntitySearchDef entitySearchDef = addEntitySearchDefFor(AgentTaskDto.class, AgentTask.class);
		// "vmId" filters tasks by the id reached through the path items.vm.id, and its value is
		// parsed as a Long.
		entitySearchDef.addFieldSearchDef("vmId", new LongFieldSearchDef("items.vm.id", NullValueStrategy.FIELD));

		addEntitySearchDefFor(AgentTaskItemDto.class, AgentTaskItem.class);
		
		addEndpointServerDef();
		addEntitySearchDefFor(BackendDto.class, Backend.class);
		addEntitySearchDefFor(EndpointVAgentDto.class, EndpointVagent.class);
		addEntitySearchDefFor(EndpointNativeAgentDto.class, EndpointNativeAgent.class);
	};
	
	/**
	 * Runs after Spring has injected the definitions list, so the bean-based entries are added
	 * after all the constructor-built ones.
	 */
	@PostConstruct
	public void init() {
		addDefinitions();
	}
	
	private void addDefinitions() {
		for (EntitySearchDefinition<?> definition : definitions) {
			addDefinition(definition);
		}
	}

	private void addDefinition(EntitySearchDefinition<?> definition) {
		EntitySearchDef searchDef = new EntitySearchDef();
		// The definition fills the empty EntitySearchDef through the builder before it is
		// registered, so callers never see it half-built.
		definition.define(new EntitySearchDefBuilderImpl(searchDef));
		Class<?> entityClass = resolveEntityClass(definition);
		addEntitySearchDef(entityClass, searchDef);
		classToDefinition.put(entityClass, definition);
	}

	/**
	 * Only interfaces declared directly on the definition's own class are checked. For example,
	 * class FooDef implements EntitySearchDefinition<Foo> resolves to Foo, while a definition that
	 * gets the interface from a superclass throws IllegalStateException.
	 */
	private Class<?> resolveEntityClass(EntitySearchDefinition<?> definition) {
		for (Type type : definition.getClass().getGenericInterfaces()) {
			if (type instanceof ParameterizedType && ((ParameterizedType)type).getRawType().equals(EntitySearchDefinition.class)) {
				return (Class<?>) ((ParameterizedType)type).getActualTypeArguments()[0];
			}
		}
		throw new IllegalStateException("Illegal entity definition type: " + definition);
	}

	/**
	 * The base definition must be registered first, because get looks it up by class name to
	 * attach the two sub-query fields. Each sub-query field matches servers by id through the
	 * endpointServer field of the agent entity.
	 */
	private void addEndpointServerDef() {
		addEntitySearchDefFor(Server.class, EndpointServer.class);

		get(EndpointServer.class.getName()).addFieldSearchDef("agentInstallations", new SubQueryFieldSearchDef<>(Long.class, EndpointVagent.class, "endpointServer", "id"));
		get(EndpointServer.class.getName()).addFieldSearchDef("nativeAgentInstallations", new SubQueryFieldSearchDef<>(Long.class, EndpointNativeAgent.class, "endpointServer", "id"));
	}

	/**
	 * The factory reads the DTO's annotations to build the field definitions for the model class,
	 * and the result is registered under that model class.
	 */
	private EntitySearchDef addEntitySearchDefFor(Class<?> dtoClass, Class<?> modelClass) {
		EntitySearchDefFactory searchDefFactory = new DtoAnnotationBasedEntitySearchDefFactory<>(dtoClass);
		EntitySearchDef entryEntitySearchDef = searchDefFactory.getEntitySearchDef(modelClass);
		addEntitySearchDef(modelClass, entryEntitySearchDef);
		return entryEntitySearchDef;
	}
	
	/**
	 * Returns null for any class not registered through init. The cast is unchecked because the
	 * map holds wildcard definitions.
	 */
	@SuppressWarnings("unchecked")
	public <T> EntitySearchDefinition<T> getEntitySearchDefinition(Class<T> entityClass) {
		return (EntitySearchDefinition<T>) classToDefinition.get(entityClass);
	}
}
