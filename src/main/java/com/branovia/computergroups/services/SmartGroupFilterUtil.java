/*
 * Builds endpoint-search queries from smart-group filter DTOs, and stores those filters as
 * per-column JSON values of a saved filter and reads them back. Every filter value is a String
 * array whose first element is the stored value and whose second, when present, is the text to
 * display. createQuery turns DTOs into a main JSON query plus an optional subquery for free-text
 * OS and tag searches. saveFilterValues and rewriteFilterValues reduce each pair to one string
 * through extractValue and persist them as a JSON array, tied to a column of the current user's
 * servers table configuration. readFilters and convertValues(key, value) rebuild the pairs, with
 * getValuePair deriving the display text.
 */
package com.branovia.computergroups.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.annotations.performance.Measure;
import com.branovia.computergroups.SmartGroupFilter;
import com.branovia.computergroups.dtos.SmartGroupFilterDto;
import com.branovia.computergroups.utils.JsonBuilder;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.filters.services.GwtColumnFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.tableconfiguration.services.TableConfigurationService;
import com.branovia.core.tags.services.TagReaderService;
import com.branovia.core.tags.services.TagService;
import com.branovia.model.ColumnConfiguration;
import com.branovia.model.EndpointServer;
import com.branovia.model.GwtColumnFilter;
import com.branovia.model.SavedFilter;
import com.branovia.model.TableConfiguration;
import com.branovia.model.Tag;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.TagSource;
import com.branovia.os.OsName;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.utils.Ip2BinConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Spring component whose only mutable fields are the logger and the injected mapper; every method
 * works from its arguments and the injected services.
 */
@Component
@SuppressWarnings("unchecked")
public class SmartGroupFilterUtil {

    /**
     * Page size passed each time this class creates or updates the servers table configuration.
     */
    private static final int PAGE_SIZE = 19;

    private static final String parsingErrorMsg = "Cannot parse filter JSON value";

    private static final String convertErrorMsg = "Cannot convert filter value to JSON";

    /**
     * Matches values that begin "name:X, version:Y," so getValuePair can strip the label prefixes
     * for display, e.g. "name:agent, version:1.2, status:ok" becomes "agent, 1.2, ok".
     */
    private static final Pattern agentPattern = Pattern.compile("^name:[^,]+,\\s*version:[^,]+,");

    /**
     * Captures the two numbers of a stored date range; getValuePair reads them as milliseconds
     * since the epoch.
     */
    private static final Pattern lastStatusCollectedPattern = Pattern.compile("^fromDate:(\\d+),toDate:(\\d+)");

    /**
     * Local mapper used for every read and write of stored filter values except in
     * getTagsFromSavedFilterWithFilterByTagNames, which uses the injected one.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper();

    private final TagService tagService;

    private final TagReaderService tagReaderService;

    private final Ip2BinConverter ip2BinConverter;

    private final EndpointServerService endpointServerService;

    private final GwtColumnFilterService gwtColumnFilterService;

    private final TableConfigurationService tableConfigurationService;

    Logger log = LoggerFactory.getLogger(getClass());
    private ObjectMapper objectMapper;

    /**
     * Spring injects a lazily resolved proxy for TagService, so the real bean is looked up on its
     * first use in createTags.
     */
    @Autowired
    public SmartGroupFilterUtil(@Lazy TagService tagService, TagReaderService tagReaderService, EndpointServerService endpointServerService,
                                GwtColumnFilterService gwtColumnFilterService, TableConfigurationService tableConfigurationService,
                                Ip2BinConverter ip2BinConverter, ObjectMapper objectMapper) {
        this.tagService = tagService;
        this.tagReaderService = tagReaderService;
        this.endpointServerService = endpointServerService;
        this.gwtColumnFilterService = gwtColumnFilterService;
        this.tableConfigurationService = tableConfigurationService;
        this.ip2BinConverter = ip2BinConverter;
        this.objectMapper = objectMapper;
    }

    /**
     * Fills only key, localized type label and read-only flag; values are left unset.
     */
    public SmartGroupFilterDto convert(SmartGroupFilter filter) {
        return new SmartGroupFilterDto().setKey(filter.getKey()).setType(Messages.message(filter.getNameMessageId()))
                .setReadOnly(filter.isReadOnly());
    }

    /**
     * Returns [stored value, label] pairs a user can pick for the filter, or null for any key not
     * handled below.
     */
    public List<String[]> fetchValues(SmartGroupFilter filter, List<FieldFacet> fieldFacets) {
        List<String[]> values = null;
        String key = filter.getKey();
        switch (key) {
            case "machineType":
                values = Stream.of(MachineType.values()).map(type -> new String[]{type.name(), type.toString()})
                        .collect(Collectors.toList());
                break;
            case "discoverySource":
            case "clusterName":
            case "dataCenterName":
                // Facet values carry a null label, so extractValue later stores the facet value
                // itself.
                values = getFacetValues(fieldFacets, key);
                break;
            case "osName":
                // Leaves out the ALL entry and every OS that reports itself unsupported.
                values = Arrays.stream(OsName.values())
                        .filter(osName -> !OsName.ALL.equals(osName) && osName.isSupported())
                        .map(osName -> new String[]{osName.name(), osName.getName()})
                        .collect(Collectors.toList());
                break;
            // The stored value "SOURCE,name" is the form that createTags and createQuery later
            // split on the comma.
            case "source,tagName":
                values = tagReaderService.readAll().stream()
                        .map(tag -> new String[]{tag.getSource().name() + "," + tag.getName(), tag.getName()})
                        .collect(Collectors.toList());
                break;
        }
        return values;
    }

    public List<FieldFacet> getFieldFacets() {
        // Only the facet counts are read from the result, so the row limit of 1 keeps the fetched
        // rows minimal.
        JsonQuery jsonQuery = JsonQuery.all();
        jsonQuery.setLimit(1);
        jsonQuery.addFacets("discoverySource", "clusterName", "dataCenterName");
        SearchResult<EndpointServer> searchResult = endpointServerService.search(jsonQuery);
        return searchResult.getFieldFacets();
    }

    private List<String[]> getFacetValues(List<FieldFacet> fieldFacets, String key) {
        // Concatenates the values of every facet with the matching name; a null facet value stays
        // null instead of turning into the string "null".
        return fieldFacets.stream().filter(ff -> ff.getName().equals(key)).flatMap(ff -> ff.getValues().keySet().stream())
                .map(value -> new String[]{value == null ? null : String.valueOf(value), null}).collect(Collectors.toList());
    }

    /**
     * @return 'true' if new tag was created, otherwise 'false'
     */
    public boolean createTags(Collection<SmartGroupFilterDto> filters) {
        // Creates each tag named by a "source,tagName" value that does not exist yet. A value like
        // "X , web" splits into source "X" and name "web", and only the first two parts are read.
        // An unknown source makes TagSource.valueOf throw IllegalArgumentException, and a value
        // without a comma throws ArrayIndexOutOfBoundsException.
        boolean created = false;

        for (SmartGroupFilterDto filterDto : filters) {
            if (filterDto.getKey().equals("source,tagName")) {
                for (String[] value : filterDto.getValues()) {
                    String[] tagValues = value[0].split("\\s*,\\s*");
                    TagSource source = TagSource.valueOf(tagValues[0]);
                    String name = tagValues[1];

                    if (tagService.readBySourceAndName(source, name) == null) {
                        tagService.create(source, name);
                        created = true;
                    }
                }
            }
        }

        return created;
    }

    /**
     * Returns the main query JSON on the left and a subquery JSON, or null, on the right. The
     * free-text "osFullName" and "tagName" filters are held back until after the loop. Each goes
     * into the subquery when its matching picker filter ("osName" or "source,tagName") is present,
     * and into the main query otherwise.
     */
    public Pair<String, String> createQuery(Collection<SmartGroupFilterDto> filters) {
        JsonBuilder queryBuilder = new JsonBuilder();
        String subQuery = null;

        boolean tagNamePresent = false;
        boolean osNamePresent = false;
        SmartGroupFilterDto tagText = null;
        SmartGroupFilterDto osText = null;

        try {
            for (SmartGroupFilterDto filterDto : filters) {
                String key = filterDto.getKey();

                if ("osFullName".equals(key)) {
                    osText = filterDto;
                    continue;
                }

                if ("tagName".equals(key)) {
                    tagText = filterDto;
                    continue;
                }

                // The picker flags are set before the empty-values check, so a picker with no
                // values still sends the text search to the subquery.
                if ("osName".equals(key)) {
                    osNamePresent = true;
                } else if ("source,tagName".equals(key)) {
                    tagNamePresent = true;
                }

                List<String[]> values = filterDto.getValues();
                // A filter without values adds no condition.
                if (CollectionUtils.isEmpty(values)) {
                    continue;
                }

                // Unknown keys throw here; the catch below rewraps the exception.
                SmartGroupFilter filter = SmartGroupFilter.getFilter(key);
                if (filter == null) {
                    throw new IllegalStateException("Cannot create JSON query for not supported filter: " + key);
                }

                Class<?> type = filter.getDataType();
                // A missing include flag counts as include.
                boolean includeFilter = BooleanUtils.toBooleanDefaultIfNull(filterDto.getInclude(), true);

                // A single value is handled by data type. List fields use starts-with or like with
                // OR, String fields use a case-insensitive like, Tag uses both key parts, and
                // everything else, "discoverySource" included, uses plain equality.
                if (values.size() == 1) {
                    if (List.class.equals(type)) {
                        if ("cidr".equals(key)) {
                            // Each CIDR is converted to its binary form before the starts-with
                            // match.
                            String cidrBins = convertToBins(values.get(0)[0]);
                            if (includeFilter) {
                                queryBuilder.orStartsWith(key, cidrBins);
                            } else {
                                queryBuilder.andNotStartsWith(key, cidrBins);
                            }
                        } else {
                            if (includeFilter) {
                                queryBuilder.orLikeNoCase(key, values.get(0)[0]);
                            } else {
                                queryBuilder.andNotLikeNoCase(key, values.get(0)[0]);
                            }
                        }
                    } else if (String.class.equals(type) && !"discoverySource".equals(key)) {
                        if (includeFilter) {
                            queryBuilder.likeNoCase(key, values.get(0)[0]);
                        } else {
                            queryBuilder.notLikeNoCase(key, values.get(0)[0]);
                        }
                    } else if (Tag.class.equals(type)) {
                        // Splits the field names "source" and "tagName" from the key and the two
                        // matching parts from a value such as "X , web".
                        String[] keys = key.split(",");
                        String[] tagValues = values.get(0)[0].split("\\s*,\\s*");

                        if (includeFilter) {
                            queryBuilder.eq(keys[0], tagValues[0]).eq(keys[1], tagValues[1]);
                        } else {
                            // Exclusion is written as (source != X or null) OR (tagName != web or
                            // null), the negation of "source = X and tagName = web", with null
                            // counted as not equal.
                            JsonBuilder sourceConditionBuilder = new JsonBuilder(JsonBuilder.QueryType.OR).notEqOrNull(keys[0], tagValues[0]);
                            JsonBuilder tagNameConditionBuilder = new JsonBuilder(JsonBuilder.QueryType.OR).notEqOrNull(keys[1], tagValues[1]);
                            queryBuilder.or(sourceConditionBuilder.build(), tagNameConditionBuilder.build());
                        }
                    } else {
                        String value = values.get(0)[0];
                        if (includeFilter) {
                            queryBuilder.eq(key, value);
                        } else {
                            queryBuilder.notEq(key, value);
                        }
                    }
                } else {
                    // With several tags, each value becomes its own condition. Include joins them
                    // with OR (any listed tag matches), and exclude joins them with AND (no listed
                    // tag matches).
                    if (Tag.class.equals(type)) {
                        String[] keys = key.split(",");
                        List<JSONObject> tagConditions = new LinkedList<>();

                        for (String[] value : values) {
                            String[] tagValues = value[0].split("\\s*,\\s*");
                            JsonBuilder conditionBuilder = new JsonBuilder();

                            if (includeFilter) {
                                conditionBuilder.eq(keys[0], tagValues[0]).eq(keys[1], tagValues[1]);
                            } else {
                                conditionBuilder.or(new JsonBuilder(JsonBuilder.QueryType.OR).notEqOrNull(keys[0], tagValues[0]).build(),
                                        new JsonBuilder(JsonBuilder.QueryType.OR).notEqOrNull(keys[1], tagValues[1]).build());
                            }

                            tagConditions.add(conditionBuilder.build());
                        }

                        if (includeFilter) {
                            queryBuilder.or(tagConditions.toArray(new JSONObject[tagConditions.size()]));
                        } else {
                            queryBuilder.and(tagConditions.toArray(new JSONObject[tagConditions.size()]));
                        }
                    } else {
                        if (includeFilter) {
                            // Other types use in/notIn over the first element of every pair.
                            queryBuilder.in(key, valuesToArray(values));
                        } else {
                            queryBuilder.notIn(key, valuesToArray(values));
                        }
                    }
                }
            }

            // Only the first value of a text filter is read, and it may hold comma-separated
            // terms. An empty values list throws here, and the catch turns it into
            // IllegalStateException.
            if (osText != null || tagText != null) {
                JsonBuilder subQueryBuilder = null;

                if (osText != null) {
                    boolean includeFilter = BooleanUtils.toBooleanDefaultIfNull(osText.getInclude(), true);
                    if (osNamePresent) {
                        subQueryBuilder = new JsonBuilder();
                        addSearchValue(subQueryBuilder, includeFilter, osText.getKey(), osText.getValues().get(0)[0]);
                    } else {
                        addSearchValue(queryBuilder, includeFilter, osText.getKey(), osText.getValues().get(0)[0]);
                    }
                }

                if (tagText != null) {
                    boolean includeFilter = BooleanUtils.toBooleanDefaultIfNull(tagText.getInclude(), true);
                    if (tagNamePresent) {
                        // Reuses the builder the OS text may have created, so both text searches
                        // end up in one subquery.
                        subQueryBuilder = (subQueryBuilder == null) ? new JsonBuilder() : subQueryBuilder;
                        addSearchValue(subQueryBuilder, includeFilter, tagText.getKey(), tagText.getValues().get(0)[0]);
                    } else {
                        addSearchValue(queryBuilder, includeFilter, tagText.getKey(), tagText.getValues().get(0)[0]);
                    }
                }

                if (subQueryBuilder != null) {
                    subQuery = subQueryBuilder.buildAsString();
                }
            }
        } catch (Exception e) {
            log.error("Cannot create JSON query from filters: " + filters, e);
            throw new IllegalStateException(e);
        }

        return Pair.of(queryBuilder.buildAsString(), subQuery);
    }

    /**
     * "linux, win" becomes likeNoCase(linux) OR likeNoCase(win). For exclusion each term gets
     * notLikeNoCaseOrNull, and the terms are joined with OR. Because split drops trailing empty
     * strings, "linux," has one element and is matched whole as "linux,".
     */
    private static void addSearchValue(JsonBuilder queryBuilder, boolean includeFilter, String key, String value) throws JSONException {
        String[] valArray = value.split("\\s*,\\s*");
        if (valArray.length > 1) {
            JSONObject[] conditionObjects = new JSONObject[valArray.length];
            for (int i = 0; i < valArray.length; i++) {
                JsonBuilder builder = new JsonBuilder();
                if (includeFilter) {
                    builder.likeNoCase(key, valArray[i]);
                } else {
                    builder.notLikeNoCaseOrNull(key, valArray[i]);
                }
                conditionObjects[i] = builder.build();
            }
            queryBuilder.or(conditionObjects);
        } else {
            if (includeFilter) {
                queryBuilder.likeNoCase(key, value);
            } else {
                queryBuilder.notLikeNoCaseOrNull(key, value);
            }
        }
    }

    /**
     * Converts each comma-separated CIDR and joins the results with commas in the same order.
     */
    private String convertToBins(String plainCidr) {
        return Stream.of(plainCidr.split(",")).map(ip2BinConverter::cidr2bin).collect(Collectors.joining(","));
    }

    /**
     * Rebuilds DTOs from the saved filter's stored column filters. A key with no SmartGroupFilter
     * gets its commas replaced by spaces as the type ("a,b" becomes "a b") and is marked
     * read-only, which makes canEditFilters reject it.
     */
    @Measure
    public Collection<SmartGroupFilterDto> readFilters(String savedFilterName) {
        return gwtColumnFilterService.readBySavedFilterNames(savedFilterName).stream()
                .map(gwtColumnFilter -> {
                    String key = gwtColumnFilter.getColumn().getKey();
                    SmartGroupFilter flt = SmartGroupFilter.getFilter(key);

                    return new SmartGroupFilterDto().setKey(key).setValues(convertValues(key, gwtColumnFilter.getFilterValueAsJson()))
                            .setType(flt == null ? key.replace(",", " ") : flt.getType()).setReadOnly(flt == null ? true : flt.isReadOnly())
                            .setInclude(gwtColumnFilter.getInclude());
                }).collect(Collectors.toList());
    }

    /**
     * Stores the DTOs as new column filters of the saved filter. Each stored filter refers to a
     * column configuration found by key, so the current user's servers table configuration is
     * first created, with one column per SmartGroupFilter key, if missing. Four columns are then
     * added if absent, and the whole set is written back after each addition.
     */
    public void saveFilterValues(SavedFilter savedFilter, Collection<SmartGroupFilterDto> filters) {
        TableConfiguration tableConfiguration = tableConfigurationService.readForCurrentUser(ClientTable.SERVERS_TABLE);

        if (tableConfiguration == null) {
            ColumnConfiguration[] columnConfigurations = SmartGroupFilter.values().stream()
                    .map(sgf -> new ColumnConfiguration(sgf.getKey(), false, 0, 0, null, null))
                    .toArray(ColumnConfiguration[]::new);

            tableConfiguration = tableConfigurationService.createOrUpdateForCurrentUser(ClientTable.SERVERS_TABLE,
                    PAGE_SIZE, columnConfigurations);
        }

        // The set is changed in place and reused for the lookups below, so a column added here is
        // found at once.
        Set<ColumnConfiguration> columnConfigurations = tableConfiguration.getColumnConfigurations();
        if (findColumnConfiguration("osName", columnConfigurations) == null) {
            columnConfigurations.add(new ColumnConfiguration("osName", false, 0, 0, null, null));
            tableConfigurationService.createOrUpdateForCurrentUser(ClientTable.SERVERS_TABLE, PAGE_SIZE,
                    columnConfigurations.toArray(new ColumnConfiguration[0]));
        }

        if (findColumnConfiguration("attName,attValue", columnConfigurations) == null) {
            columnConfigurations.add(new ColumnConfiguration("attName,attValue", false, 0, 0, null, null));
            tableConfigurationService.createOrUpdateForCurrentUser(ClientTable.SERVERS_TABLE, PAGE_SIZE,
                    columnConfigurations.toArray(new ColumnConfiguration[0]));
        }

        if (findColumnConfiguration("cidr", columnConfigurations) == null) {
            columnConfigurations.add(new ColumnConfiguration("cidr", false, 0, 0, null, null));
            tableConfigurationService.createOrUpdateForCurrentUser(ClientTable.SERVERS_TABLE, PAGE_SIZE,
                    columnConfigurations.toArray(new ColumnConfiguration[0]));
        }

        if (findColumnConfiguration("tagName", columnConfigurations) == null) {
            columnConfigurations.add(new ColumnConfiguration("tagName", false, 0, 0, null, null));
            tableConfigurationService.createOrUpdateForCurrentUser(ClientTable.SERVERS_TABLE, PAGE_SIZE,
                    columnConfigurations.toArray(new ColumnConfiguration[0]));
        }
        // A DTO key with no matching column gives a filter with a null column. The include flag is
        // passed on as is, null included.
        GwtColumnFilter[] columnFilters = filters.stream().map(sgf -> new GwtColumnFilter(savedFilter,
                findColumnConfiguration(sgf.getKey(), columnConfigurations), convertValues(sgf), sgf.getInclude()))
                .toArray(GwtColumnFilter[]::new);

        gwtColumnFilterService.save(columnFilters);
    }

    /**
     * Makes the stored column filters match the DTOs. A stored filter with the same column key is
     * updated in place, a DTO with no match becomes a new filter, and stored filters left
     * unmatched are deleted. This expects the user's servers table configuration to exist and adds
     * no columns to it.
     */
    public void rewriteFilterValues(SavedFilter savedFilter, Collection<SmartGroupFilterDto> filters) {
        Set<ColumnConfiguration> columnConfigurations = tableConfigurationService.readForCurrentUser(ClientTable.SERVERS_TABLE)
                        .getColumnConfigurations();
        // Working list: each matched entry is taken out, so what remains at the end is what gets
        // deleted. When two DTOs share a key, each consumes its own stored filter.
        List<GwtColumnFilter> columnFilters = gwtColumnFilterService.readBySavedFilterNames(savedFilter.getName());

        GwtColumnFilter[] updatedColumnFilters = filters.stream().map(filterDto -> {
            for (GwtColumnFilter columnFilter : columnFilters) {
                if (columnFilter.getColumn().getKey().equals(filterDto.getKey())) {
                    columnFilter.setFilterValueAsJson(convertValues(filterDto));
                    columnFilter.setInclude(BooleanUtils.toBooleanDefaultIfNull(filterDto.getInclude(), true));
                    // Returning right after the removal ends the loop, so the list is not iterated
                    // again after it changed.
                    columnFilters.remove(columnFilter);
                    return columnFilter;
                }
            }
            return new GwtColumnFilter(savedFilter,
                    findColumnConfiguration(filterDto.getKey(), columnConfigurations), convertValues(filterDto),
                    filterDto.getInclude());
        }).toArray(GwtColumnFilter[]::new);

        // Saves before deleting the leftovers that no DTO matched.
        gwtColumnFilterService.save(updatedColumnFilters);
        gwtColumnFilterService.delete(columnFilters);
    }

    /**
     * Keeps the "source,tagName" column filter with the lowest id and deletes the others. The
     * saved filter's query is rebuilt from the remaining filters. Returns false with nothing
     * changed when there is at most one such filter. The query is set only on the passed object;
     * the delete is the only service call that writes.
     */
    public boolean removeDuplicatedTagsForSavedFilter(SavedFilter savedFilter) {
        List<GwtColumnFilter> toRemove = new ArrayList<>();
        List<GwtColumnFilter> allGwtColumnFilters = gwtColumnFilterService.readBySavedFilterNames(savedFilter.getName());
        List<GwtColumnFilter> tagsGwtColumnFilters = allGwtColumnFilters.stream()
                .filter(filterDto -> "source,tagName".equals(filterDto.getColumn().getKey()))
                .sorted(Comparator.comparing(GwtColumnFilter::getId))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(tagsGwtColumnFilters) && tagsGwtColumnFilters.size() > 1) {
            GwtColumnFilter correctGwtTagFilter = tagsGwtColumnFilters.get(0);

            tagsGwtColumnFilters.remove(correctGwtTagFilter);
            // Leaves the non-tag filters and the kept tag filter for the rebuilt query.
            allGwtColumnFilters.removeAll(tagsGwtColumnFilters);

            toRemove.addAll(tagsGwtColumnFilters);
        }
        if (CollectionUtils.isEmpty(toRemove)) {
            return false;
        }

        // Include flags are copied, so createQuery keeps exclude filters as exclusions.
        List<SmartGroupFilterDto> normalizedFilters = allGwtColumnFilters.stream().map(gwtFilter -> {
            SmartGroupFilterDto smartGroupFilterDto = new SmartGroupFilterDto();
            smartGroupFilterDto.setKey(gwtFilter.getColumn().getKey());
            smartGroupFilterDto.setValues(convertValues(gwtFilter.getColumn().getKey(), gwtFilter.getFilterValueAsJson()));
            smartGroupFilterDto.setInclude(gwtFilter.getInclude());
            return smartGroupFilterDto;
        }).collect(Collectors.toList());

        // The subquery half of the pair is not used here.
        String query = createQuery(normalizedFilters).getLeft();
        savedFilter.setFilter(query);
        gwtColumnFilterService.delete(toRemove);

        return true;
    }

    /**
     * True when every key is a known, editable filter; an empty collection gives true.
     */
    public boolean canEditFilters(Collection<SmartGroupFilterDto> filters) {
        return filters.stream().noneMatch(flt -> {
            SmartGroupFilter filter = SmartGroupFilter.getFilter(flt.getKey());
            return filter == null || filter.isReadOnly();
        });
    }

    /**
     * Serializes each pair as one string, so [["X,web","web"]] under "source,tagName" is stored as
     * ["X,web"]. Failures become IllegalStateException without the cause.
     */
    private String convertValues(SmartGroupFilterDto filterDto) {
        try {
            String key = filterDto.getKey();
            return jsonMapper.writeValueAsString(filterDto.getValues().stream().map(valuePair -> extractValue(key, valuePair))
                    .collect(Collectors.toList()));
        } catch (JsonProcessingException e) {
            log.error(convertErrorMsg);
            throw new IllegalStateException(convertErrorMsg);
        }
    }

    /**
     * Chooses the string to store from a pair. "osName", "source,tagName" and "attName,attValue"
     * keep the first element. Other keys keep the second element when it exists and is not null,
     * so ["v","label"] gives "label" and ["v", null] gives "v".
     */
    private String extractValue(String key, String[] valuePair) {
        if ("osName".equals(key)) {
            return valuePair[0];
        }
        return (!key.equals("source,tagName") && !key.equals("attName,attValue") && valuePair.length != 1
                && valuePair[1] != null) ? valuePair[1] : valuePair[0];
    }

    /**
     * First column with the key, or null.
     */
    private ColumnConfiguration findColumnConfiguration(String key, Set<ColumnConfiguration> columnConfigurations) {
        return columnConfigurations.stream().filter(colCnf -> colCnf.getKey().equals(key)).findFirst().orElse(null);
    }

    /**
     * Keeps the first element of each pair, e.g. [["a","A"],["b","B"]] gives ["a","b"].
     */
    private String[] valuesToArray(List<String[]> values) {
        String[] result = new String[values.size()];

        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i)[0];
        }

        return result;
    }

    /**
     * The stored text is either a JSON array of strings or a single JSON string literal; each item
     * becomes a pair through getValuePair. Parse errors log the raw text and throw
     * IllegalStateException.
     */
    private List<String[]> convertValues(String key, String value) {
        List<String[]> values = new LinkedList<>();

        try {
            if (value.startsWith("[")) {
                for (String valueItem : jsonMapper.readValue(value, String[].class)) {
                    values.add(getValuePair(key, valueItem));
                }
            } else {
                values.add(getValuePair(key, jsonMapper.readValue(value, String.class)));
            }

            return values;
        } catch (JsonProcessingException e) {
            log.error(parsingErrorMsg + ": " + value);
            throw new IllegalStateException(parsingErrorMsg);
        }
    }

    /**
     * Pairs a stored value with display text. "X,web" under "source,tagName" shows "web", and a
     * value without a comma throws ArrayIndexOutOfBoundsException. "color,red" under
     * "attName,attValue" shows "red color". Keys with no matching rule, and date values not
     * matching the pattern, get a null label.
     */
    private String[] getValuePair(String key, String value) {
        String valueText = null;
        if ("source,tagName".equals(key)) {
            valueText = value.split(",")[1];
        } else if ("attName,attValue".equals(key)) {
            String[] attr = value.split(",");
            valueText = attr[1] + " " + attr[0];
        } else if ("lastStatusCollected".equals(key)) {
            Matcher matcher = lastStatusCollectedPattern.matcher(value);

            if (matcher.find()) {
                // Created on each call because SimpleDateFormat keeps mutable state. The output
                // uses the JVM's default time zone and locale and a 12-hour clock with no AM/PM
                // marker.
                DateFormat dateFormat = new SimpleDateFormat("yyyy MMM d hh:mm");
                valueText = "From: " + dateFormat.format(new Date(Long.parseLong(matcher.group(1)))) + ", "
                        + "To: " + dateFormat.format(new Date(Long.parseLong(matcher.group(2))));
            }
        } else {
            // OS values take their own path, which also maps stored display names back to enum
            // names.
            if ("osName".equals(key)) {
                return osNameValuePair(value);
            }

            Matcher matcher = agentPattern.matcher(value);

            if (matcher.find()) {
                valueText = value.replace("name:", "").replace("version:", "").replace("packageName:", "").replace("status:", "");
            }
        }

        return new String[]{value, valueText};
    }

    /**
     * A null name gives ["", ""]. An enum constant name gives [constant, display name]. Otherwise
     * the first OS whose display name equals the input is used, and a name that matches nothing is
     * returned as [name, name].
     */
    private String[] osNameValuePair(String name) {
        if (name == null) {
            return new String[]{"", ""};
        }

        try {
            OsName osName =  OsName.valueOf(name);
            return new String[]{osName.name(), osName.getName()};
        } catch (IllegalArgumentException e) {
            log.error("OS with name [{}] not found. Proceed with fallback functionality: check against alternative name", name);
            return Arrays.stream(OsName.values())
                    .filter(osNameItem -> osNameItem.getName() != null)
                    .filter(osNameItem -> osNameItem.getName().equals(name))
                    .map(osNameItem -> new String[]{osNameItem.name(), osNameItem.getName()})
                    .findFirst()
                    .orElseGet(() -> new String[]{name, name});
        }
    }

    /**
     * Maps each tag name to the smart groups whose stored tag filter names it. Only the first
     * array element is read, so a group stored as ["X,web"] adds its name under "web". Null or
     * empty arrays, values without a comma and unparseable JSON are logged or skipped and then
     * dropped.
     */
    public Map<String, List<String>> getTagsFromSavedFilterWithFilterByTagNames() {
        return gwtColumnFilterService.getFiltersFromSavedFilterWithFilterByTagNames()
                .stream()
                .map(dto -> {
                    try {
                        //smarttag filter value is string 'source,Name' like [\"source,Name\"]

                        String[] map = objectMapper.readValue(dto.getSmartGroupFilter(), String[].class);
                        if(map == null || map[0] == null){
                            return null;
                        }
                        String[] filterValues = map[0].split(",");
                        return new String[]{dto.getSmartGroupName(), filterValues[1]};
                    } catch (JsonProcessingException | IndexOutOfBoundsException e) {
                        log.error("Not parseable filter value for smart group {}", dto);
                        return null;
                    }
                }).filter(Objects::nonNull)
                .collect(Collectors.groupingBy(s -> s[1], Collectors.mapping(s1 -> s1[0], Collectors.toList())));
    }

}
