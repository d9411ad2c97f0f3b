/*
 * Converts agent packages to and from their management-service DTOs. Reading goes through toDto,
 * which flattens the package, its backend server, its orchestration script and its properties. On
 * the way, password values are masked and length-prefixed array text is expanded into ordered
 * entries. Writing goes through toEntity, which looks up the vais for the tool id and version and
 * turns each DTO variable into a property: variables the vais define are typed, optionally
 * validated and encrypted, and the rest must be configured defaults. It then adds any unsupplied
 * defaults and rejects the package if a required variable is absent. The copy methods let an
 * update keep stored passwords wherever the client sent back the mask.
 */
package com.branovia.core.agentpackages.controllers;

import com.branovia.core.agentpackages.dtos.ManagementServiceDto;
import com.branovia.core.agentpackages.dtos.ManagementServicePropertyDto;
import com.branovia.core.agents.dtos.TextEntry;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.VaiService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.management.dtos.OrchestrationScriptDto;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.management.services.OrchestrationScriptService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.packaging.Variable;
import com.branovia.packaging.VariableType;
import com.branovia.properties.BranoviaProperties;
import com.branovia.rest.RestUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManagementServiceConverterImpl implements ManagementServiceConverter {

	@Autowired
	private RestUtils restUtils;
	@Autowired
	private VaiService vaiService;
	@Autowired
	private SecureStringService secureStringService;
	@Autowired 
	private OrchestrationScriptService orchestrationScriptService;
	@Autowired
	private EndpointServerService endpointServerService;
	@Autowired
	private VariableValueValidator validator;
	
	@Autowired
	private BranoviaProperties branoviaProperties;

	/**
	 * Placeholder returned instead of a stored non-empty password. An incoming value equal to it
	 * is not encrypted, and on update it is swapped for the original stored property.
	 */
	private static final String MOCK_PASSWORD = "*****";
	
	/**
	 * When LOG_ON_ACCOUNT carries this value, the connector log-on username and password skip
	 * validation.
	 */
	private static final String LOCAL_SYSTEM_ACCOUNT = "System";

	@Override
	public ManagementServiceDto toDto(AgentPackage managementService, Map<String, Long> toolNameToIdMapping, Map<Long, Long> packageIdDeployedOn, Boolean includeVariables) {
		// The tool id is null when the package has no agent or its name is not in the mapping, and
		// deployedOn is null when the package id is not a key of the map.
		Long toolId = getToolId(managementService, toolNameToIdMapping);
		Long deployedOn = packageIdDeployedOn.get(managementService.getId());
		return toDto(managementService, toolId, deployedOn, includeVariables);		
	}
	
	@Override
	public ManagementServiceDto toDto(AgentPackage managementService, Long toolId) {		
		// Uses 0 for deployedOn and always includes the variables.
		return toDto(managementService, toolId, 0L, true);		
	}

    public ManagementServiceDto toDto(AgentPackage managementService, Long toolId, Long deployedOn,Boolean includeVariables) {
        // For every tool except vlink (compared ignoring case), CORE_SERVER_URL is removed from
        // the list returned by getProperties, so it does not appear among the variables.
        List<AgentPackageProperty> properties = managementService.getProperties();
        if (!"vlink".equalsIgnoreCase(managementService.getAgent().getName())) {
            properties.removeIf(property -> property.getKey().equals("CORE_SERVER_URL"));
        }

        Long backendId = getBackendId(managementService);
        // The backend name stays null when the package has no backend or the server lookup returns
        // null.
        EndpointServer backendServer = getEndpointServer(backendId);

        String backendServerName = null;
        if (backendServer != null) {
            backendServerName = backendServer.getName();
        }

        // includeVariables is unboxed here, so it must be non-null. lastUpdated is sent as epoch
        // milliseconds.
        return new ManagementServiceDto()
                .setId(managementService.getId())
                .setDisplayName(managementService.getFullName())
                .setManagementToolVersion(managementService.getAgent().getVersion())
                .setManagementToolId(toolId)
                .setName(managementService.getName())
                .setRevision(managementService.getRevision())
                .setImageSrc(restUtils.getToolImageUri(managementService.getAgent().getName(), managementService.getAgent().getVersion()))
                .setDeployedOn(deployedOn)
                .setLastUpdated(toDto(managementService.getUpdateDate()))
                .setComment(managementService.getComment())
                .setVariables(includeVariables ? convert(properties) : Collections.emptyList())
                .setBackendId(backendId)
                .setBackendName(backendServerName)
                .setOrchestrationScript(toDto(managementService.getOrchestrationScript()))
                .setBackendPolicyGroup(managementService.getBackendPolicyGroup())
                .setOrchestrationDelaySec(managementService.getOrchestrationDelayInSecs())
                .setOrchestrationDescription(managementService.getOrchestrationDescription());
    }

	@Override
	public AgentPackage toEntity(ManagementServiceDto dto) {
		// Every matching vai takes part in property conversion, but only the first one supplies
		// the agent name and version.
		List<Vai> vais = vaiService.readByToolIdAndVersion(dto.getManagementToolId(), dto.getManagementToolVersion());
		if (vais.isEmpty()) {
			throw new IllegalArgumentException("Couldn't find suitable vais");
		}
		Vai vai = vais.get(0);
		return new AgentPackage()
                .setName(dto.getName())
                .setComment(dto.getComment())
                .setProperties(convertAndComplete(dto.getVariables(), vais))
                .setAgent(new Agent(vai.getToolName(), vai.getToolVersion()))
                .setCustomConfigType(CustomConfigType.PROPERTIES)
                .setType(AgentPackage.Type.AGENT_FULL)
                .setBackend(getEndpointServer(dto.getBackendId()))
                .setBackendPolicyGroup(dto.getBackendPolicyGroup())
                .setOrchestrationDelayInSecs(dto.getOrchestrationDelaySec())
                .setOrchestrationDescription(dto.getOrchestrationDescription())
                .setOrchestrationScript(getOrchestrationScript(dto.getOrchestrationScript()));

	}
	
	/**
	 * Orders start at 1; for example, "3,2:abcde" gives (1, "abc") and (2, "de").
	 */
	public Collection<TextEntry> arrayTextValuesToTextEntries(String values) {
		int index = 1;
		Collection<TextEntry> propertyList = new LinkedList<>();
		
		for (String value : arrayTextToStringList(values)) {
			propertyList.add(new TextEntry().setOrder(index++).setValue(value));
		}
		
		return propertyList;
	}
	
	/**
	 * Decodes the "lengths:content" format written by stringCollectionToArrayText. Null or empty
	 * input gives an empty list.
	 */
	public List<String> arrayTextToStringList(String values) {
		if (values== null || values.isEmpty()) {
			return Collections.emptyList();
		}
		
		List<String> propertyList = new ArrayList<>();
		// Lengths never contain a colon, so the first colon is the separator and later colons
		// belong to the content. A missing colon (-1) or a leading one (0) means the text is
		// treated as one plain value.
		int lengthSeparator = values.indexOf(':');
		if (lengthSeparator < 1) {
			propertyList.add(values);
			return propertyList;
		}
		
		String[] lenList = values.substring(0, lengthSeparator).split(",");
		
		// Any length that does not parse as an int also makes the whole string a single value.
		if (!validateLengthList(lenList)) {
			propertyList.add(values);
			return propertyList;
		}
		
		String content = values.substring(lengthSeparator + 1);
		int startIdx = 0;
		// Each length advances the cursor into the content, but zero-length entries add nothing;
		// for example, "2,0,1:abc" gives ["ab", "c"]. Lengths that run past the content make
		// substring throw StringIndexOutOfBoundsException.
		for (int i = 0; i < lenList.length; i++) {
			int len = Integer.parseInt(lenList[i]);
			if (len > 0) {
				propertyList.add(content.substring(startIdx, startIdx + len));
			}
			startIdx += len;
		}
		
		return propertyList;
	}
    
    /**
     * True only when every piece parses as an int, so "3, 2" fails because of the space.
     */
    private boolean validateLengthList(String[] lenList) {
		return Stream.of(lenList).allMatch(len -> {
			try {
				Integer.valueOf(len);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		});
	}

	/**
	 * Encodes values so that arrayTextToStringList can split them. For example, ["abc", "de"]
	 * becomes "3,2:abcde". An empty collection gives an empty string, which decodes to an empty
	 * list.
	 */
	public String stringCollectionToArrayText(Collection<String> valueList)  {
		if (valueList.isEmpty()) {
			return "";
		}
		StringBuilder lengthBuilder = new StringBuilder();
		StringBuilder valuesBuilder = new StringBuilder();
		
		for (String value : valueList) {
			lengthBuilder.append(value.length()).append(',');
			valuesBuilder.append(value);
		}
		
		// Drops the trailing comma before adding the separator.
		return lengthBuilder
				.deleteCharAt(lengthBuilder.length() - 1)
				.append(':')
				.append(valuesBuilder)
				.toString();
	}
	
	private Long getBackendId(AgentPackage managementService) {
		return managementService.getBackend() == null ? null : managementService.getBackend().getId();
	}
	
    private OrchestrationScriptDto toDto(OrchestrationScript entity) {
    	return entity == null ? null : new OrchestrationScriptDto()
    			.setId(entity.getId())
    			.setFileName(entity.getFileName());
    }

	private EndpointServer getEndpointServer(Long backendId) {
		return backendId == null ? null : endpointServerService.readNotSecured(backendId);
	}
	
	private OrchestrationScript getOrchestrationScript(OrchestrationScriptDto script) {
		if (script == null) {
			return null;
		}
		Long id = script.getId();
		// A script DTO without an id means no script.
		return id == null ? null : orchestrationScriptService.read(id);
		
	}
	
	private List<ManagementServicePropertyDto> convert(List<AgentPackageProperty> properties) {
		List<ManagementServicePropertyDto> dtos = new ArrayList<>(properties.size());
		for (AgentPackageProperty property : properties) {
			ManagementServicePropertyDto dto = new ManagementServicePropertyDto();
			dto.setKey(property.getKey());
			Object value = getManagementServicePropertyValue(property);
			dto.setValue(value);
			dtos.add(dto);
		}
		return dtos;
	}

    private Object getManagementServicePropertyValue(AgentPackageProperty property) {
        String value = property.getValue();
        if (value == null) {
            return null;
        }

        Object valueObj;
        // ARRAY_TEXT values go out as ordered TextEntry objects. Other values are masked when they
        // are passwords and non-empty, so an unset password is still sent as "" and the client can
        // tell it apart.
        if (VariableType.ARRAY_TEXT.name().equals(property.getType())) {
            valueObj = arrayTextValuesToTextEntries(value);
        } else {
            valueObj = (isPassword(property.getKey(), property.getType()) && !"".equals(value))
                    ? MOCK_PASSWORD : value;
        }

        return valueObj;
    }

	private Long toDto(Date updated) {
		return updated == null ? null : updated.getTime();
	}

	private Long getToolId(AgentPackage managementService, Map<String, Long> toolNameToIdMapping) {

		Agent agent = managementService.getAgent();
		if (agent != null) {
			return toolNameToIdMapping.get(agent.getName());
		}
		return null;

	}
	
	/**
	 * For tools other than vlink (the first vai's tool name, compared case-sensitively), the
	 * defaults come from configuration. The set of default names is a mutable copy: each DTO key
	 * that matches a default is removed from it, so only defaults the DTO did not supply are added
	 * afterwards with their configured values. For vlink the set is empty, so any key not defined
	 * by a vai is rejected.
	 */
	private List<AgentPackageProperty> convertAndComplete(List<ManagementServicePropertyDto> variablesDtos, List<Vai> vais) {
		Map<String, String> defaults = null;
		Set<String> defaultPropertiesNames = new HashSet<>();
		
		if (!vais.get(0).getToolName().equals("vlink")) {
			defaults = branoviaProperties.getAgentPackagePropertiesDefaults();
			defaultPropertiesNames = new HashSet<>(defaults.keySet());
		}
		List<AgentPackageProperty> properties = new ArrayList<>(variablesDtos.size());
		for (ManagementServicePropertyDto dto: variablesDtos) {
			convert(vais, defaultPropertiesNames, properties, dto, shouldValidate(dto, variablesDtos));
		}
		
		if (defaults != null) {
			for (String propertyName : defaultPropertiesNames) {
				properties.add(create(propertyName, defaults.get(propertyName)));
			}
		}
		
		// Runs after defaults are added, so a configured default can satisfy a required id.
		verifyAllRequiredFieldsArePresent(vais, properties);
		return properties;
	}
	
	/**
	 * Returns false only for the two connector log-on keys, and only when any DTO in the list sets
	 * LOG_ON_ACCOUNT to "System".
	 */
	private boolean shouldValidate(ManagementServicePropertyDto dto, List<ManagementServicePropertyDto> variablesDtos) {
		if (("CONNECTOR_LOG_ON_PASSWORD".equals(dto.getKey()) || "CONNECTOR_LOG_ON_USERNAME".equals(dto.getKey()))
			 &&
			 variablesDtos.stream().anyMatch(p -> "LOG_ON_ACCOUNT".equals(p.getKey()) && LOCAL_SYSTEM_ACCOUNT.equals(p.getValue()))) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Keys defined by a vai take precedence and become custom properties. Any other key must still
	 * be in the remaining default names. Because a matched default name is removed, a default key
	 * sent twice fails the second time with "Unrecognized key".
	 */
	private void convert(List<Vai> vais, Set<String> defaultPropertiesNames, List<AgentPackageProperty> properties, ManagementServicePropertyDto dto, boolean doValidate) {
		String key = dto.getKey();
		if (isCustom(key, vais)) {
			addCustom(vais, properties, dto, key, doValidate);
			return;
		}
		
		if (!defaultPropertiesNames.contains(key)) {
			throw new IllegalArgumentException("Unrecognized key " + key);
		}
		
		properties.add(create(key, getValueAsString(dto.getValue())));
		defaultPropertiesNames.remove(key);
		
	}

	/**
	 * isCustom has already matched the key, so the vai variable supplies the type name.
	 */
	private void addCustom(List<Vai> vais, List<AgentPackageProperty> properties, ManagementServicePropertyDto dto, String key, boolean doValidate) {
		String value = getValueAsString(dto.getValue());

		Variable variableFromVai = getVariable(key, vais);
		String type = variableFromVai != null ? variableFromVai.getType().name() : null;
		// Encrypts only a real new password. Null, empty and mask values are stored as given; a
		// mask value is later replaced from the original package on update.
		if (isPassword(key, type) && value != null && !value.equals(MOCK_PASSWORD) && !value.isEmpty()) {
			value = securePassword(type, value);
		}

		// For passwords, the validator receives the encrypted string.
		if (doValidate)
			validator.validate(variableFromVai, value);

		// Marked custom and carries the vai's variable type.
		AgentPackageProperty property = create(key, value, true, type);
		properties.add(property);
	}

    /**
     * Strings pass through unchanged. A Collection is expected to hold maps with "order" and
     * "value" entries, as built from TextEntry-shaped data, and is encoded as array text. Any
     * other type is rejected.
     */
    private String getValueAsString(Object value) {
		if (value == null) {
			return null;
		}
		
		if (value instanceof String) {
			return (String) value;
		}
		
		if (value instanceof Collection) {
			return collectionToArrayText((Collection) value);
		}
		
		throw new IllegalArgumentException("Unsupported type of value: " + value.getClass().getSimpleName());
    }

	/**
	 * Sorts by the Integer "order" before encoding; for example, [{order 2, "de"}, {order 1,
	 * "abc"}] gives "3,2:abcde".
	 */
	private String collectionToArrayText(Collection<Map> values) {
		Collection<String> valuesAsStringList = values
    			.stream()
				.sorted(Comparator.comparingInt(v -> (Integer) v.get("order")))
				.map(v -> (String) v.get("value"))
				.collect(Collectors.toList());
    	return stringCollectionToArrayText(valuesAsStringList);
	}

    private void verifyAllRequiredFieldsArePresent(List<Vai> vais, List<AgentPackageProperty> properties) {
		List<String> requiredIds = vais.stream()
				.flatMap(vai -> vai.getVariables().stream())
				.filter(variable -> variable.getRequired() != null && variable.getRequired())
				.map(Variable::getId)
				.collect(Collectors.toList());

		List<String> allIdsFromDto = properties.stream()
				.map(AgentPackageProperty::getKey)
				.collect(Collectors.toList());

		for (String id : requiredIds) {
			if (!allIdsFromDto.contains(id)) {
				throw new IllegalArgumentException("Required variable " + id + " is missing");
			}
		}
	}

	/**
	 * ENCRYPTED_PASSWORD values are encrypted twice: first with the constant key, then the
	 * resulting ciphertext goes through secure(). Other password types only go through secure().
	 */
	private String securePassword(String type, String valueToPersist) {
		String valueToEncrypt = valueToPersist;
		if (shouldEncryptPasswordUsingConstantKey(type)) {
			SecureString secureUsingConstantKey = secureStringService.secureUsingConstantKey(valueToPersist);
			valueToEncrypt = secureUsingConstantKey.getEncryptedContent();
		}
		SecureString secureString = secureStringService.secure(valueToEncrypt);
		return secureString.getEncryptedContent();
	}

	private boolean shouldEncryptPasswordUsingConstantKey(String type) {
		return VariableType.ENCRYPTED_PASSWORD.name().equalsIgnoreCase(type);
	}

	private boolean isPassword(String key, String type) {
		// Matches "password" anywhere in the key, in any case, or an exact PASSWORD or
		// ENCRYPTED_PASSWORD type name.
		return key.toLowerCase().contains("password")
			|| VariableType.PASSWORD.name().equals(type)
		    || VariableType.ENCRYPTED_PASSWORD.name().equals(type);
	}

	/**
	 * Builds a new list in the order of the updated package's properties. Each one is copied,
	 * except that a password whose value is the mask is replaced by a copy of the original
	 * package's property with the same key, including its type and custom flag.
	 */
	@Override
	public List<AgentPackageProperty> copyPropertiesAndResolveMockPasswords(AgentPackage original, AgentPackage updated) {
		List<AgentPackageProperty> newProperties = new ArrayList<>();
		updated.getProperties().forEach(property -> copyProperty(original, property, newProperties));
		return newProperties;
	}
	
	private void copyProperty(AgentPackage original, AgentPackageProperty property, List<AgentPackageProperty> listToPopulate) {
		AgentPackageProperty agentPackagePropertyToAdd = property;
		// Password values must be non-null here, because equals is called on them.
		if (isPassword(property.getKey(), property.getType()) && property.getValue().equals(MOCK_PASSWORD)) {
			agentPackagePropertyToAdd = findPropertyByKey(property.getKey(), original.getProperties());
		}
		listToPopulate.add(copyAgentPackageProperty(agentPackagePropertyToAdd));
	}

	/**
	 * Returns the first match and throws when the original package has no property with that key.
	 */
	private AgentPackageProperty findPropertyByKey(String key, List<AgentPackageProperty> properties) {
		for (AgentPackageProperty property : properties) {
			if (property.getKey().equals(key)) {
				return property;
			}
		}
		throw new IllegalArgumentException("Could not find property with key " + key);
	}

	/**
	 * Creates a new property with the same key, value, custom flag and type.
	 */
	private AgentPackageProperty copyAgentPackageProperty(AgentPackageProperty source) {
		return create(source.getKey(), source.getValue(), source.getCustom(), source.getType());
	}
	
	@Override
	public List<AgentPackageProperty> copyAgentPackageProperties(List<AgentPackageProperty> source) {
		List<AgentPackageProperty> copiedProperties = new ArrayList<>();
		for (AgentPackageProperty property : source) {
			copiedProperties.add(copyAgentPackageProperty(property));
		}
		return copiedProperties;
	}
	
	private AgentPackageProperty create(String key, String value, boolean custom, String type) {
		return new AgentPackageProperty().setKey(key).setValue(value).setCustom(custom).setType(type);
	}
	
	/**
	 * Configured defaults are stored as non-custom properties with no type.
	 */
	private AgentPackageProperty create(String key, String value) {
		return create(key, value, false, null);
	}

	/**
	 * Reports whether any vai defines a variable with this id.
	 */
	private boolean isCustom(String key, List<Vai> vais) {
		return vais.stream()
				   .flatMap(vai -> vai.getVariables().stream())
				   .anyMatch(variable -> key.equals(variable.getId()));
	}

	/**
	 * Returns the first vai variable whose id equals the key, or null when none does.
	 */
	private Variable getVariable(String key, List<Vai> vais) {
		return vais.stream()
				.flatMap(vai -> vai.getVariables().stream())
				.filter(variable -> key.equals(variable.getId()))
				.findFirst()
				.orElse(null);
	}
}
