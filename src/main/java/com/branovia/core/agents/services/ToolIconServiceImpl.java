/*
 * Resolves a tool's icon with fallbacks. It first reads a bundled file from "tools-icons", which
 * is branovia.png for Branovia tools and "<toolName>.png" for others. It then tries the icon of
 * the first Tool found by a query-engine search on the same name, and finally the bundled
 * default-tool.png. The result is null only if even the default file is missing.
 */
package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Tool;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ToolIconServiceImpl extends StoreIconServiceImpl implements ToolIconService
{
  /**
   * JSON filter template. The value inserted for %s must already be JSON-escaped.
   */
  private static final String BY_NAME_QUERY = "{\"name\":\"%s\"}";
  private static final String BRANOVIA_IMAGE_FILE_NAME = "branovia.png";
  private static final String IMAGE_EXTENSION = ".png";
  private static final String TOOLS_ICONS_DIRECTORY = "tools-icons";
  private static final String DEFAULT_ICON = "default-tool.png";

  @Autowired
  private BranoviaToolUtil branoviaToolUtil;

  @Autowired
  private ToolService toolService;

  @Override
  @PermitAll
  @Transactional(readOnly = true)
  public byte[] read(String toolName)
  {
    String iconFileName;
    if (branoviaToolUtil.isBranovia(toolName))
    {
      iconFileName = BRANOVIA_IMAGE_FILE_NAME;
    }
    else
    {
      // For example, "foo" reads "tools-icons/foo.png".
      iconFileName = toolName + IMAGE_EXTENSION;
    }
    byte[] icon = readFromIconsStore(TOOLS_ICONS_DIRECTORY, iconFileName);
    // fallback to icon of an existing tool with this name
    if (icon == null)
    {
      icon = readSomeIconFromExistingTool(toolName);
    }
    // fallback to default tool image
    if (icon == null)
    {
      icon = readFromIconsStore(TOOLS_ICONS_DIRECTORY, DEFAULT_ICON);
    }
    return icon;
  }

  private byte[] readSomeIconFromExistingTool(String toolName)
  {
    byte[] icon = null;
    // JsonStringEncoder escapes quotes and backslashes, so the name stays one JSON string: a"b
    // becomes {"name":"a\"b"}. String.valueOf turns a null name into "null". If the first result
    // has no icon, the default icon is used instead.
    SearchResult<Tool> result = toolService
                                  .search(new JsonQuery(new Filter(String.format(BY_NAME_QUERY, new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(toolName)))))));
    if (result.getTotalResults() > 0)
    {
      icon = result.getResults().get(0).getIcon();
    }
    return icon;
  }

}
