/*
 * Maps endpoint server property names to the query field names that search on them. At
 * construction it reads the search definition for EndpointServer. It then groups the query name of
 * every simple field under the first segment of that field's JPA path. map looks each property up
 * and unions the results into one set. Four collection properties also add their own name to their
 * set.
 */
package com.branovia.computergroups.services;

import com.branovia.model.EndpointServer;
import com.branovia.queryengine.EntitySearchDef;
import com.branovia.queryengine.searchdef.EntityDtoSearchDefFactory;
import com.branovia.queryengine.searchdef.SimpleFieldSearchDef;
import com.branovia.vmanage.server.rest.Server;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartGroupPropertyMapper {

    /**
     * Key is the first segment of a JPA field path; the value is the set of query field names
     * whose paths share that segment. Replaced wholesale during construction.
     */
    private Map<String, Set<String>> propertyToQueryMap = new HashMap<>();

    @Autowired
    public SmartGroupPropertyMapper(EntityDtoSearchDefFactory<Server> searchDefFactory) {
        searchDefFactory.setDtoClass(Server.class);
        extractQueryParameters(searchDefFactory);
    }

    /**
     * Nulls are dropped after flattening, and duplicates collapse into the returned set.
     */
    public Set<String> map(Collection<String> endpointServerProperties) {
        return endpointServerProperties.stream()
                .flatMap(prp -> getQueryParameter(prp).stream())
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * For agentInstallations, nativeAgentInstallations, attributes and tags, the property name
     * itself is added to the stored set, so it stays there for later lookups as well.
     */
    private Set<String> getQueryParameter(String prp) {
        Set<String> mappedQryParams = propertyToQueryMap.get(prp);
        if (prp.equals("agentInstallations") || prp.equals("nativeAgentInstallations") || prp.equals("attributes") || prp.equals("tags"))
            mappedQryParams.add(prp);
        return mappedQryParams;
    }

    private void extractQueryParameters(EntityDtoSearchDefFactory<Server> searchDefFactory) {
        EntitySearchDef entitySearchDef = searchDefFactory.getEntitySearchDef(EndpointServer.class);
        propertyToQueryMap =
                entitySearchDef
                        .getAllFields()
                        .entrySet()
                        .stream()
                        .filter(etr -> etr.getValue() instanceof SimpleFieldSearchDef)
                        .collect(Collectors.groupingBy(etr -> {
                                    String jpaName =
                                            ((SimpleFieldSearchDef) etr.getValue()).getJpaFieldName();
                                    // A path without a dot is grouped under its whole name.
                                    // Example: "os.name" and "os.version" both go under "os",
                                    // while "name" stays "name".
                                    int dotIndex = jpaName.indexOf('.');
                                    return dotIndex == -1 ? jpaName : jpaName.substring(0, dotIndex);
                                }, Collectors.mapping(etr -> etr.getKey(), Collectors.toSet()))
                        );
    }
}
