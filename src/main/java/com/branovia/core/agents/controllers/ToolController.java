/*
 * Serves REST reads under /experimental/tools. It can list tools, and for one tool id and version
 * it reports distinct versions, merged configuration variables, VAIs and supported OSs. Each
 * handler runs its service lookups inside a read-only transaction through txExecutor. The
 * converters build the DTOs inside that transaction too, except for the version list. Variables
 * with the id CORE_SERVER_URL get this server's own URL as their default, taken from properties or
 * built from the local address.
 */
package com.branovia.core.agents.controllers;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.agents.dtos.OsDto;
import com.branovia.core.agents.dtos.TextEntry;
import com.branovia.core.agents.dtos.ToolConfigurationVariableDto;
import com.branovia.core.agents.dtos.ToolDto;
import com.branovia.core.agents.dtos.VaiDto;
import com.branovia.core.agents.entities.Tool;
import com.branovia.core.agents.entities.ToolType;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.agents.services.VaiService;
import com.branovia.dtos.PageDto;
import com.branovia.management.os.entities.Os;
import com.branovia.packaging.Variable;
import com.branovia.packaging.VariableType;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.utils.PolicyAndToolsQueryByProductType;
import com.branovia.utils.network.NetUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST APIs for agent tools (tools facing the user).
 * 
 * A tool defines a set of VAIs.
 * 
 * A tool DTO is simply { id: id, toolName: name, imageSrc: image, toolType: type }
 *
 */
@RestController
@RequestMapping("/experimental/tools")
public final class ToolController {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Used only when the request has no sort, in the "field:direction" form that the page request
   * carries.
   */
  private static final String DEFAULT_TOOLS_SORT = "name:asc";

  @Autowired
  private ToolService toolService;

  @Autowired
  private VaiService vaiService;

  @Autowired
  private JsonQueryConverter jsonQueryConverter;

  @Autowired
  private PageConverter pageConverter;

  @Autowired
  private ToolConverter toolConverter;
  
  @Autowired
  private VaiConverter vaiConverter;

  @Autowired
  private OsConverter osConverter;

  @Autowired
  private BranoviaProperties branoviaProperties;

  @Autowired
  private PolicyAndToolsQueryByProductType policyAndToolsQueryByProductType;

  @Autowired
  private TransactionalExecutor txExecutor;

  /**
   * Lists tools as a page. The query may be rewritten by policyAndToolsQueryByProductType for the
   * given type before it is searched.
   */
  @RequestMapping(method = RequestMethod.GET)
  public ResponseEntity<PageDto<ToolDto>> read(PageRequestDto pageRequest,
      @RequestParam(defaultValue = "{}", required = false) String query, @RequestParam(required = false) String type) {
    // The default sort is set on the request object before the transaction starts, so the JSON
    // query built from it carries the sort.
    if (pageRequest.getSort() == null) {
      pageRequest.setSort(DEFAULT_TOOLS_SORT);
    }

    return txExecutor.invokeReadOnly(() -> {
      SearchResult<Tool> searchResult;
      String qry = query;

      // changeQuery is always called, even without a type. Its result is only used where
      // changeNeeded is true.
      PolicyAndToolsQueryByProductType.Result res = policyAndToolsQueryByProductType.changeQuery(qry, "name", type);
      if (null != type) {
        if (res.changeNeeded) {
          qry = res.query;
          searchResult = toolService.search(jsonQueryConverter.toJsonQuery(pageRequest, qry));
        } else{
          // An unchanged query with a type means a plain type lookup. ToolType.valueOf throws
          // IllegalArgumentException for a name that is not a constant.
          ToolType toolType = ToolType.valueOf(type);
          List<Tool> tools = toolService.readByType(toolType);
          
          // In this branch the page request and query are not applied. Every tool of the type is
          // returned, and the total equals the list size.
          searchResult = new SearchResult<Tool>(tools, tools.size());
        }
      } else {
        // With no type, a rewritten query still replaces the caller's query when changeNeeded is
        // set.
        if (res.changeNeeded) {
          qry = res.query;
        }
        searchResult = toolService.search(jsonQueryConverter.toJsonQuery(pageRequest, qry));
      }

      return new ResponseEntity<>(pageConverter.toDto(searchResult, (from) -> toolConverter.convert(from)),
          HttpStatus.OK);
    });
  }

  /**
   * Returns each distinct tool version among the tool's VAIs, sorted. The VAI list is read inside
   * the transaction, but the versions are collected after it.
   */
  @RequestMapping(value = "{id}/versions", method = RequestMethod.GET)
  public List<String> readVersion(@PathVariable Long id) {
    List<Vai> vais = txExecutor.invokeReadOnly(() -> {
      Tool tool = toolService.readByIdAndVerifyExistence(id);
      return tool.getVais();
    });

    List<String> versions = new ArrayList<>();
    for (Vai vai : vais) {
      String version = vai.getToolVersion();
      // Keeps the first occurrence of each version. List.contains makes this quadratic in the
      // number of VAIs.
      if (!versions.contains(version)) {
        versions.add(version);
      }
    }

    // This is String ordering, not version ordering. "1.10" sorts before "1.9" because '1' < '9'
    // at the third character.
    Collections.sort(versions);

    return versions;
  }

  /**
   * Merges the configuration variables of every VAI that has this tool's name and the given
   * version into one entry per variable id. Each entry lists the OS families of the VAIs that
   * declare it.
   */
  @RequestMapping(value = "{id}/configurations", method = RequestMethod.GET)
  public Collection<ToolConfigurationVariableDto> readConfigurations(@PathVariable Long id,
      @RequestParam(required = true) String toolVersion) {
    return txExecutor.invokeReadOnly(() -> {
      Tool tool = toolService.readByIdAndVerifyExistence(id);
      // VAIs are matched by the tool's name, read through the id, not by the id itself.
      List<Vai> vais = vaiService.readByToolNameAndToolVersion(tool.getName(), toolVersion);

      Map<String, ToolConfigurationVariableDto> map = new HashMap<>();
      for (Vai vai : vais) {
        List<Variable> variables = vai.getVariables();
        for (Variable variable : variables) {
          ToolConfigurationVariableDto dto = convert(variable);
          // The first VAI to declare an id sets the DTO's default, title, help and type. Later
          // duplicates add only their OS family. A variable found in a Windows VAI and a Linux VAI
          // yields one DTO with both families.
          if (!map.containsKey(dto.getId())) {
            map.put(dto.getId(), dto);
          }

          map.get(dto.getId()).addOsFamily(vai.getOsFamily());
        }
      }

      // The order follows the HashMap, so it is unspecified.
      return map.values();
    });
  }

  /**
   * Converts the tool's VAIs of one version. The conversion stays inside the transaction because
   * VaiConverter reads each VAI's supported-OS list.
   */
  @RequestMapping(value = "{id}/vais", method = RequestMethod.GET)
  public List<VaiDto> readVais(@PathVariable Long id, @RequestParam(required = true) String toolVersion) {
    return txExecutor.invokeReadOnly(() -> {
      List<Vai> vais = vaiService.readByToolIdAndVersion(id, toolVersion);
      return vais.stream().map(vai -> vaiConverter.convert(vai))
          .collect(Collectors.toList());
    });
  }

  @RequestMapping(value = "{id}/oss", method = RequestMethod.GET)
  public List<OsDto> readOss(@PathVariable Long id, @RequestParam(required = true) String toolVersion) {
    return txExecutor.invokeReadOnly(() -> {
      List<Vai> vais = vaiService.readByToolIdAndVersion(id, toolVersion);
      // A HashSet merges an OS shared by several VAIs, per Os equality. The returned list
      // therefore has no defined order.
      Set<Os> supportedOss = new HashSet<>();
      for (Vai vai: vais) {
        supportedOss.addAll(vai.getSupportedOs());
      }
      
      return supportedOss.stream().map(os -> osConverter.convert(os)).collect(Collectors.toList());
    });
  }

  /**
   * Builds the DTO for one package variable. Only the default value can differ from the variable
   * itself, and a null required flag becomes false.
   */
  private ToolConfigurationVariableDto convert(Variable variable) {
    Object defaultValue = variable.getDefaultValue();
    if ("CORE_SERVER_URL".equals(variable.getId())) {
      // An array-of-text variable gets a one-element list holding a TextEntry with order 1. Any
      // other type gets the bare URL string, which may be null.
      if (VariableType.ARRAY_TEXT.equals(variable.getType())) {
        defaultValue = Collections.singletonList(new TextEntry().setOrder(1).setValue(getCoreServerUrl()));
      } else {
        defaultValue = getCoreServerUrl();
      }
    }

    return new ToolConfigurationVariableDto()
        .setId(variable.getId())
        .setDefaultValue(defaultValue)
        .setHelp(variable.getHelp())
        .setRequired(variable.getRequired() != null ? variable.getRequired() : false)
        .setTitle(variable.getTitle())
        .setType(variable.getType());
  }

  /**
   * A configured core server URL wins. Otherwise the URL is built from the local address, with a
   * scheme that depends on isServerSecuredChannel, the server port, and the fixed path
   * "/vmanage-server/".
   */
  private String getCoreServerUrl() {
    if (branoviaProperties.getCoreServerUrl() != null) {
      return branoviaProperties.getCoreServerUrl();
    }

    final int DEFAULT_PORT = 80;

    try {
      InetAddress address = NetUtils.getLocalInetAddress();
      // With no local address there is nothing to build, so null is returned and the variable has
      // no default.
      if (address == null) {
        return null;
      }

      StringBuilder builder = new StringBuilder("http");

      if (branoviaProperties.isServerSecuredChannel()) {
        builder.append("s");
      }

      builder
          .append("://")
          .append(address.getHostAddress());

      int port = branoviaProperties.getServerPort();
      if (port != DEFAULT_PORT) {
        builder.append(":")
            .append(port);
      }

      builder.append("/vmanage-server/");

      return builder.toString();

    } catch (Exception e) {
      // Any failure is logged at warn level and leads to the null below instead of failing the
      // request.
      if (logger.isWarnEnabled()) {
        logger.warn("Failed to set core server URL when initializing server: " + e.getMessage());
      }
    }

    return null;
  }

}
