/*
 * Wraps the change-management web service of a Symphony Summit ITSM: every call POSTs one JSON
 * request to the configured host URL, and a service name in that request picks the remote
 * operation. setup must run first because it stores the config and configures the injected HTTP
 * client. validateConfiguration then checks local fields and fetches master data to confirm the
 * configured names. It also writes the department code and name and the category ID back into the
 * config, and createRequestContainer later copies those into new tickets. createTicket and
 * createOrUpdateTicket embed the ticket and its custom fields as JSON strings inside the request,
 * getTicket reads one record back, and validateAndParseResponse turns a body into a typed response
 * or a BranoviaException.
 */
package com.branovia.management.symphonysummit.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.management.symphonysummit.entities.SymphonySummitConfig;
import com.branovia.management.symphonysummit.entities.SymphonySummitTicket;
import com.branovia.management.symphonysummit.entities.request.SymphonySummitCMParams;
import com.branovia.management.symphonysummit.entities.request.SymphonySummitCustomField;
import com.branovia.management.symphonysummit.entities.request.SymphonySummitObjCommonParameters;
import com.branovia.management.symphonysummit.entities.request.SymphonySummitParamDetails;
import com.branovia.management.symphonysummit.entities.request.SymphonySummitProxyDetails;
import com.branovia.management.symphonysummit.entities.request.SymphonySummitRequest;
import com.branovia.management.symphonysummit.entities.response.SymphonySummitGenericResponse;
import com.branovia.management.symphonysummit.entities.response.SymphonySummitResponse;
import com.branovia.management.symphonysummit.entities.response.SymphonySummitTicketResponse;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.ItsmProperties;
import com.branovia.properties.ItsmPropertiesUtil;
import com.branovia.utils.Pair;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SymphonySummitClient {

    /**
     * Stored by setup and read by every other method, so calling any of them before setup throws
     * NullPointerException. It is not read-only: validateListValues writes the department code,
     * department name and category ID into it.
     */
    private SymphonySummitConfig config;

    /**
     * Reconfigured by setup; every remote call in this class is a POST to config.getHostUrl()
     * through this client.
     */
    @Autowired
    private BranoviaHttpClient httpClient;

    @Autowired
    private ItsmProperties itsmProperties;

    /**
     * Unknown response properties are ignored, so replies carrying fields that the response
     * classes don't map still parse. The same mapper serializes every request body and the nested
     * ticket and custom-field strings.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The three service names go into the request's serviceName field: create or update a change
     * record, read the change-record master data for validation, and list change records.
     */
    private static final String CREATE_OR_UPDATE_SERVICE_NAME = "CM_LogOrUpdateCR";

    private static final String VALIDATION_SERVICE_NAME = "CM_GetCR_Master";

    private static final String GET_TICKET_SERVICE_NAME = "CM_GetChangeRecordList";

    /**
     * Every custom field, including the correlation ID field, is sent with the same group name
     * held in DEFAULT_CUSTOM_GROUP_NAME.
     */
    private static final String CORRELATION_ID_FIELD_NAME = "Branovia Correlation ID";

    private static final String DEFAULT_CUSTOM_GROUP_NAME = "JetPatch";

    /**
     * The two planned-time keys are read by addPlannedStartEndTime and skipped by
     * createCustomFields, so they are sent as ticket fields and never as custom fields.
     */
    public static final String PLANNED_START_TIME_PROPERTY = "planned_start_time";

    public static final String PLANNED_END_TIME_PROPERTY = "planned_end_time";

    public void setup(final SymphonySummitConfig config, final String clientName) {
        this.config = config;
        // Without an API key, the username and password go into the client authentication; with an
        // API key, both are null. Either way the scheme is NONE, and createRequest separately puts
        // the credentials or API key into every request body.
        HttpClientAuthentication authentication = (StringUtils.isEmpty(config.getApiKey())
                ?
                new HttpClientAuthentication(config.getUserName(), config.getPassword())
                :
                new HttpClientAuthentication(null, null)).setScheme(AuthenticationScheme.NONE).setSecuredConnection(true);
        // Both headers are JSON because every body sent here is produced by objectMapper.
        Map<String, String> requestHeaders = new HashMap<>();
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "application/json");
        HttpClientConfigurations clientConfigurations = new HttpClientConfigurations().setAuthentication(authentication)
                .setRequestHeaders(requestHeaders);
        if (config.isProxyEnabled()) {
            HttpProxyConfigurations proxyConfigurations = new HttpProxyConfigurations().setHostname(config.getProxyHost())
                    .setPort(config.getProxyPort());
            // A proxy that is enabled but has no usable host or port fails setup with
            // IllegalArgumentException, not BranoviaException.
            if (proxyConfigurations.isEmpty()) {
                throw new IllegalArgumentException("Proxy is enabled for " + clientName + " ITSM, however its configuration is wrong." +
                        " Host: " + proxyConfigurations.getHostname() + ", port: " + proxyConfigurations.getPort());
            }
            // The proxy credentials are set on the authentication object held by the proxy
            // configuration instead of a new one. If the config has no proxy username or password,
            // null is copied in.
            HttpClientAuthentication proxyAuthentication = proxyConfigurations.getProxyAuthentication();
            proxyAuthentication.setUserName(config.getProxyUsername());
            proxyAuthentication.setPassword(config.getProxyPassword());
            clientConfigurations.setProxyConfigurations(proxyConfigurations);
        }
        // Settings applied here hold for all later calls until setup runs again with another
        // config.
        this.httpClient.setup(clientConfigurations);
    }

    /**
     * Null and empty are both treated as missing. The first missing field throws, so only one
     * problem is reported per validation run.
     */
    private void checkEmptyRequiredField(final String fieldName, final String value) throws BranoviaException {
        if (value == null || value.isEmpty()) {
            throw new BranoviaException(config.getItsmName() + " configuration validation error: empty required field " + fieldName);
        }
    }

    /**
     * The list overload treats a null or zero-element list as missing, just like the string
     * overload.
     */
    private void checkEmptyRequiredField(final String fieldName, final List<String> value) throws BranoviaException {
        if (value == null || value.isEmpty()) {
            throw new BranoviaException(config.getItsmName() + " configuration validation error: empty required field " + fieldName);
        }
    }

    /**
     * Local checks run first, so a missing host URL or instance name fails before any network
     * call. I/O failures from the remote check are wrapped in BranoviaException.
     */
    public void validateConfiguration() throws BranoviaException {
        this.validateAnyEmptyRequiredField();
        try {
            validateListValues();
        } catch (IOException e) {
            throw new BranoviaException(config.getItsmName() + " configuration validation error" , e);
        }
    }

    /**
     * The numeric limits are checked first: for example, approvalTimeoutHours 0 fails at once,
     * before any string field is read. Username and password are required only when no API key is
     * set. This method also guarantees that the values later passed to validateListValue are
     * non-null.
     */
    private void validateAnyEmptyRequiredField() throws BranoviaException {
        if (config.getApprovalTimeoutHours() < 1) {
            throw new BranoviaException(config.getItsmName() + " configuration validation error. approval.timeout.hours cannot be less than 1");
        }

        if (config.getPollingIntervalMinutes() < 1) {
            throw new BranoviaException(config.getItsmName() + " configuration validation error. polling.interval.minutes cannot be less than 1");
        }

        if (StringUtils.isEmpty(config.getApiKey())) {
            this.checkEmptyRequiredField("userName", config.getUserName());
            this.checkEmptyRequiredField("password", config.getPassword());
        }

        this.checkEmptyRequiredField("hostUrl", config.getHostUrl());
        this.checkEmptyRequiredField("instanceName", config.getInstanceName());
        this.checkEmptyRequiredField("priority", config.getPriority());
        this.checkEmptyRequiredField("criticality", config.getCriticality());
        this.checkEmptyRequiredField("risk", config.getRisk());
        this.checkEmptyRequiredField("workgroup.owned", config.getWorkgroupOwned());
        this.checkEmptyRequiredField("workgroup.assigned", config.getWorkgroupAssigned());
        this.checkEmptyRequiredField("classification", config.getClassification());
        this.checkEmptyRequiredField("impact", config.getImpact());
        this.checkEmptyRequiredField("ticket.status.new", config.getTicketStatusNew());
        this.checkEmptyRequiredField("category", config.getCategory());
        this.checkEmptyRequiredField("changeTypeName", config.getChangeTypeName());
        this.checkEmptyRequiredField("approval.ticket.status.approved", config.getTicketStatusApproved());
        this.checkEmptyRequiredField("approval.ticket.status.rejected", config.getTicketStatusRejected());
        this.checkEmptyRequiredField("approval.ticket.status.pending", config.getTicketStatusPending());
        this.checkEmptyRequiredField("approval.ticket.status.cancelled", config.getTicketStatusCancelled());

        this.checkEmptyRequiredField("ticket.closure.code", config.getClosureCode());
        this.checkEmptyRequiredField("ticket.closure.category.name", config.getClosureCategoryName());
        this.checkEmptyRequiredField("ticket.closure.category.id", config.getClosureCategoryId());
    }

    /**
     * Department info counts as complete only when both name and code are non-empty. For example,
     * with the name "Ops" and an empty code, the flag is false, and both fields are overwritten
     * from the instance settings, so the name "Ops" is replaced too.
     */
    private void validateListValues() throws IOException, BranoviaException {
        String departmentName = this.config.getDepartmentName();
        String departmentCode = this.config.getDepartmentCode();
        boolean fullDepartmentInfoProvided = !(departmentName == null || departmentName.isEmpty())
                && !(departmentCode == null || departmentCode.isEmpty());
        // getFirst holds the CR_Masters map. getSec holds the first instance-settings entry, is
        // left null when department info is complete, and is read only in the branch below.
        Pair<LinkedHashMap<String, Object>, LinkedHashMap<String, Object>> resp = getOutputObjectsForValidation(fullDepartmentInfoProvided);
        if (!fullDepartmentInfoProvided) {
            LinkedHashMap<String, Object> instanceSettings = resp.getSec();
            // Only String values are accepted; a missing key or a value of any other type fails
            // validation.
            Object obj = instanceSettings.get("Sup_Function");
            if (obj instanceof String) {
                this.config.setDepartmentCode((String) obj);
            } else {
                throw new BranoviaException(this.config.getItsmName() + " configuration validation error: cannot get possible values for department code (Sup_Function)");
            }
            obj = instanceSettings.get("Sup_Function_Name");
            if (obj instanceof String) {
                this.config.setDepartmentName((String) obj);
            } else {
                throw new BranoviaException(this.config.getItsmName() + " configuration validation error: cannot get possible values for department name (Sup_Function_Name)");
            }
        }
        // Each configured value must equal the Text of some entry in the named master list, or
        // validation stops with the first mismatch.
        LinkedHashMap<String, Object> crMaster = resp.getFirst();
        validateListValue(crMaster, "PriorityList", "priority", this.config.getPriority());
        validateListValue(crMaster, "CriticalityList", "criticality", this.config.getCriticality());
        validateListValue(crMaster,"RiskList", "risk", this.config.getRisk());
        validateListValue(crMaster,"OwnerWorkgroupList", "workgroup.owned", this.config.getWorkgroupOwned());
        validateListValue(crMaster,"AssignedWorkgroupList", "workgroup.assigned", this.config.getWorkgroupAssigned());
        validateListValue(crMaster, "ClassificationList", "classification", this.config.getClassification());
        validateListValue(crMaster,"StatusList", "ticket.status.new", this.config.getTicketStatusNew());
        validateListValue(crMaster,"ImpactList", "impact", this.config.getImpact());
        validateListValue(crMaster,"ClosureCodeList", "ticket.closure.code", this.config.getClosureCode());
        // The matched category entry supplies the ID. For example, an entry {Text: "Normal",
        // Value: 12} with category "Normal" sets categoryId to "12" through toString. A null or
        // empty-string Value fails.
        LinkedHashMap<String, Object> categoryMap = validateListValue(crMaster,"CategoryList", "category", this.config.getCategory());
        Object categoryId = categoryMap.get("Value");
        if (categoryId == null || (categoryId instanceof String && ((String) categoryId).isEmpty())) {
            throw new BranoviaException(this.config.getItsmName() + " configuration validation error: cannot get possible values for category ID");
        } else {
            this.config.setCategoryId(categoryId.toString());
        }
        // Change types are matched on SourceChangeType rather than on Text, through the
        // five-argument overload.
        validateListValue(crMaster, "ChangeTypeList", "changeTypeName", this.config.getChangeTypeName(), "SourceChangeType");
    }

    private LinkedHashMap<String, Object> validateListValue(final LinkedHashMap<String, Object> crMaster, final String listName,
                                   final String propertyName,
                                   final String value) throws BranoviaException {
        return this.validateListValue(crMaster, listName, propertyName, value, "Text");
    }

    /**
     * Matching uses case-sensitive equals and returns the first matching entry, so duplicates
     * after it are ignored. Entries are cast to maps without a check, so a non-map element would
     * throw ClassCastException. An existing list with no match and a missing or non-list entry
     * raise different messages.
     */
    private LinkedHashMap<String, Object> validateListValue(final LinkedHashMap<String, Object> crMaster, final String listName,
                                    final String propertyName,
                                    final String value,
                                    final String keyName) throws BranoviaException {
        Object listObj = crMaster.get(listName);
        if (listObj instanceof List) {
            List<LinkedHashMap<String, Object>> list = (List<LinkedHashMap<String, Object>>) listObj;
            for (LinkedHashMap<String, Object> map : list) {
                if (value.equals(map.get(keyName))) {
                    return map;
                }
            }
            throw new BranoviaException(config.getItsmName() + " configuration validation error: cannot get possible values for " + propertyName + ". Existing values don't match");
        } else {
            throw new BranoviaException(config.getItsmName() + " configuration validation error: cannot get possible values for " + propertyName);
        }
    }

    /**
     * The expected reply shape is OutputObject, then MasterData, then a CR_Masters map and an
     * InstanceSettingList list. The instance settings are required only when department info is
     * incomplete. An OutputObject that is not a map, or a missing MasterData, falls through to the
     * generic error at the end.
     */
    private Pair<LinkedHashMap<String, Object>, LinkedHashMap<String, Object>> getOutputObjectsForValidation(final boolean fullDepartmentInfoProvided)
            throws IOException, BranoviaException {
        SymphonySummitRequest request = createRequest(VALIDATION_SERVICE_NAME);

        BranoviaHttpResponse<String> response = this.httpClient.post(config.getHostUrl(), objectMapper.writeValueAsString(request));
        SymphonySummitGenericResponse resp = validateAndParseResponse(response,
                config.getItsmName() + " configuration validation error: cannot get possible values for settings fields",
                SymphonySummitGenericResponse.class);

        Object out = resp.getOutputObject();
        if (out instanceof LinkedHashMap) {
            LinkedHashMap<String, LinkedHashMap<String, Object>> masterDataWrapper =
                    (LinkedHashMap<String, LinkedHashMap<String, Object>>) out;
            LinkedHashMap<String, Object> masterData = masterDataWrapper.get("MasterData");
            if (masterData != null) {
                // Both halves start null, and the second stays null on the early return for
                // complete department info.
                Pair<LinkedHashMap<String, Object>, LinkedHashMap<String, Object>> pair = new Pair<>(null, null);
                Object obj = masterData.get("CR_Masters");
                if (obj instanceof LinkedHashMap) {
                    pair.setFirst((LinkedHashMap<String, Object>) obj);
                    if (fullDepartmentInfoProvided) {
                        return pair;
                    }
                    obj = masterData.get("InstanceSettingList");
                    if (obj instanceof List) {
                        List<Object> settingsList = (List<Object>) obj;
                        if (!settingsList.isEmpty()) {
                            // Only the first element of InstanceSettingList is used; any later
                            // entries are ignored.
                            obj = settingsList.get(0);
                            if (obj instanceof LinkedHashMap) {
                                pair.setSec((LinkedHashMap<String, Object>) obj);
                                return pair;
                            }
                        }
                    }
                    throw new BranoviaException(config.getItsmName() + " configuration validation error: cannot get possible values for settings fields. No InstanceSettingList data in response");
                } else {
                    throw new BranoviaException(config.getItsmName() + " configuration validation error: cannot get possible values for settings fields. No CR_Masters data in response");
                }
            }
        }
        throw new BranoviaException(config.getItsmName() + " configuration validation error: cannot get possible values for settings fields.");
    }

    /**
     * Builds a fresh request skeleton for every call. The API key takes priority: if it is
     * non-empty, username and password are not sent. The instance name goes both into strInstance
     * and into paramDetails. Callers add cmParams or replace paramDetails afterwards.
     */
    private SymphonySummitRequest createRequest(final String serviceName) {
        SymphonySummitProxyDetails proxyDetails = new SymphonySummitProxyDetails();
        if (StringUtils.isEmpty(config.getApiKey())) {
            proxyDetails.setUserName(config.getUserName());
            proxyDetails.setPassword(config.getPassword());
            proxyDetails.setAuthType(SymphonySummitProxyDetails.AUTH_TYPE.FORM.name());
        } else {
            proxyDetails.setApiKey(config.getApiKey());
            proxyDetails.setAuthType(SymphonySummitProxyDetails.AUTH_TYPE.APIKEY.name());
        }
        SymphonySummitObjCommonParameters commonParameters = new SymphonySummitObjCommonParameters();
        commonParameters.setProxyDetails(proxyDetails);
        SymphonySummitParamDetails paramDetails = new SymphonySummitParamDetails();
        paramDetails.setInstanceName(config.getInstanceName());
        commonParameters.setStrInstance(config.getInstanceName());
        commonParameters.setParamDetails(paramDetails);

        SymphonySummitRequest request = new SymphonySummitRequest();
        request.setServiceName(serviceName);
        request.setCommonParameters(commonParameters);
        return request;
    }

    /**
     * New tickets start in the configured ticket.status.new status and pass a null ticket ID, so
     * createOrUpdateTicket sets no change request ID.
     */
    public BranoviaHttpResponse<String> createTicket(final String correlationId, String title, String description, Map<String, Object> ticketProperties) throws IOException {
        SymphonySummitTicket requestContainer = createRequestContainer(config.getTicketStatusNew(), title, description);
        return createOrUpdateTicket(correlationId, requestContainer, null, ticketProperties, true);
    }

    /**
     * The ticket passed in is changed in place: the ID is set only when ticketId is non-empty, and
     * on creation the backout reason and the planned times are added. The ticket and the custom
     * fields are each serialized to a JSON string and nested inside the outer JSON body. The raw
     * response is returned without checking Errors; validateAndParseResponse is where this class
     * does that check.
     */
    public BranoviaHttpResponse<String> createOrUpdateTicket(final String correlationId,
                                                            SymphonySummitTicket ticket,
                                                            String ticketId,
                                                            Map<String, Object> ticketProperties,
                                                            final boolean isCreation) throws IOException {
        SymphonySummitRequest request = createRequest(CREATE_OR_UPDATE_SERVICE_NAME);

        SymphonySummitCMParams cmParams = new SymphonySummitCMParams();
        if (ticketId != null && !ticketId.isEmpty()) {
            ticket.setChangeRequestId(ticketId);
        }
        if (isCreation) {
            // Creation always sends a backout-plan-not-tested reason made of three spaces, which
            // is non-empty but blank.
            ticket.setBackoutPlanNotTestedReason("   ");
        }
        addPlannedStartEndTime(ticket, ticketProperties, isCreation);
        cmParams.setRequestContainer(objectMapper.writeValueAsString(ticket));
        cmParams.setCustomFields(createCustomFields(correlationId, ticketProperties));

        request.getCommonParameters().setCmParams(cmParams);

        String body = objectMapper.writeValueAsString(request);
        return this.httpClient.post(config.getHostUrl(), body);
    }

    private void addPlannedStartEndTime(final SymphonySummitTicket ticket, Map<String, Object> ticketProperties, final boolean isCreation) {
        if (!isCreation) {
            // planned time is only set in creation, not update
            return;
        }
        // Only a null map gets default planned times: a new map is filled by ItsmPropertiesUtil
        // from the configured time offset and timezone, then read for the two keys. An empty but
        // non-null map is not filled, so no planned times are set from it.
        if (ticketProperties == null) {
            ticketProperties = new HashMap<>();
            ItsmPropertiesUtil.fillTimeOffsetProperties(itsmProperties.getTimeOffset(), itsmProperties.getTimezone(), ticketProperties);
        }
        Object plannedStartTime = ticketProperties.get(PLANNED_START_TIME_PROPERTY);
        if (plannedStartTime != null) {
            // Values of any type are sent as their toString() form.
            ticket.setPlannedStartTime(plannedStartTime.toString());
        }
        Object plannedEndTime = ticketProperties.get(PLANNED_END_TIME_PROPERTY);
        if (plannedEndTime != null) {
            ticket.setPlannedEndTime(plannedEndTime.toString());
        }
    }

    /**
     * Always returns at least the correlation field, which comes first even when correlationId is
     * null. Entries with null values and the two planned-time keys are skipped. Four known keys
     * are renamed, and all other keys are sent as they are. The list is serialized as a JSON array
     * string, which createOrUpdateTicket stores in cmParams.
     */
    private String createCustomFields(final String correlationId, Map<String, Object> ticketProperties) throws JsonProcessingException {
        boolean isMapEmpty = ticketProperties == null || ticketProperties.isEmpty();
        // The capacity only sizes the list: one slot for the correlation field plus one per
        // property, before skipped entries are removed.
        List<SymphonySummitCustomField> list = new ArrayList<>(isMapEmpty ? 1 : ticketProperties.size() + 1);
        SymphonySummitCustomField correlationField = new SymphonySummitCustomField();
        correlationField.setName(CORRELATION_ID_FIELD_NAME);
        correlationField.setGroupName(DEFAULT_CUSTOM_GROUP_NAME);
        correlationField.setValue(correlationId);
        list.add(correlationField);
        if (!isMapEmpty) {
            for (Map.Entry<String, Object> entry : ticketProperties.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
                String key = entry.getKey();
                if (PLANNED_START_TIME_PROPERTY.equals(key) || PLANNED_END_TIME_PROPERTY.equals(key)) {
                    continue;
                }
                // The correlationField variable is reused to build each extra field; every field
                // is a new object, so earlier list entries are not changed.
                correlationField = new SymphonySummitCustomField();
                // known snake_case keys are mapped to space-separated custom field names
                if ("requested_by".equals(key)) {
                    key = "Requested By";
                } else if ("remediation_plan_description".equals(key)) {
                    key = "Remediation Plan Description";
                } else if ("emergency_remediation_plan".equals(key)) {
                    key = "Emergency Remediation Plan";
                } else if ("configuration_items".equals(key)) {
                    key = "Configuration Items";
                    if (value instanceof List) {
                        // A list of configuration items becomes one newline-joined string, so
                        // ["vm1", "vm2"] is sent as "vm1\nvm2". A non-list value is kept and sent
                        // through toString below.
                        value = ((List<?>) value).stream().map(Object::toString).collect(Collectors.joining("\n"));
                    }
                }
                correlationField.setName(key);
                correlationField.setGroupName(DEFAULT_CUSTOM_GROUP_NAME);
                correlationField.setValue(value.toString());
                list.add(correlationField);
            }
        }
        return objectMapper.writeValueAsString(list.toArray(new SymphonySummitCustomField[0]));
    }

    /**
     * The title goes into the Description field and the description into Information. The
     * requester name is the configured userName even when an API key is used. The category ID and
     * department values are those that validateListValues left in the config.
     */
    private SymphonySummitTicket createRequestContainer(String status, String title, String description) {
        SymphonySummitTicket container = new SymphonySummitTicket();
        container.setDepartmentCode(config.getDepartmentCode());
        container.setDepartmentName(config.getDepartmentName());
        container.setStatus(status);
        container.setClassification(config.getClassification());
        container.setInformation(description);
        container.setDescription(title);
        container.setOwnerWorkgroup(config.getWorkgroupOwned());
        container.setAssignedWorkgroup(config.getWorkgroupAssigned());
        container.setRisk(config.getRisk());
        container.setPriorityName(config.getPriority());
        container.setCriticalityName(config.getCriticality());
        container.setRequesterName(config.getUserName());
        container.setImpact(config.getImpact());
        container.setChangeCategoryId(config.getCategoryId());
        container.setCategory(config.getCategory());
        container.setChangeTypeName(config.getChangeTypeName());

        return container;
    }

    public SymphonySummitTicketResponse getTicket(final String ticketId) throws IOException, BranoviaException {
        SymphonySummitRequest request = createRequest(GET_TICKET_SERVICE_NAME);
        // Replaces the paramDetails made by createRequest with one holding an ID range. From and
        // to are the same ID, so the list query is narrowed to that single change record.
        SymphonySummitParamDetails paramDetails = new SymphonySummitParamDetails();
        paramDetails.setInstanceName(config.getInstanceName());
        paramDetails.setFromChangeRequestId(ticketId);
        paramDetails.setToChangeRequestId(ticketId);
        request.getCommonParameters().setParamDetails(paramDetails);

        BranoviaHttpResponse<String> response = this.httpClient.post(config.getHostUrl(), objectMapper.writeValueAsString(request));
        return validateAndParseResponse(response,
                config.getItsmName() + " Cannot get ticket from the external system, ID=" + ticketId,
                SymphonySummitTicketResponse.class);
    }

    /**
     * Success is judged from the body alone. An empty body or a non-empty Errors field raises
     * BranoviaException with errorStr as the prefix. A body that does not parse as toCastTo throws
     * IOException from Jackson.
     */
    public <T extends SymphonySummitResponse> T validateAndParseResponse(final BranoviaHttpResponse<String> response,
                                                                         final String errorStr,
                                                                         final Class<T> toCastTo) throws BranoviaException, IOException {
        String body = response.getBody();
        if (body == null || body.isEmpty()) {
            throw new BranoviaException(errorStr + ". Response is empty");
        }

        // Because unknown properties are ignored, only the Errors field and the fields mapped by
        // toCastTo affect the result.
        T resp = objectMapper.readValue(body, toCastTo);
        String errors = resp.getErrors();
        if (errors != null && !errors.isEmpty()) {
            throw new BranoviaException(errorStr + ". Error from the ITSM is " + errors);
        }

        return resp;
    }
}
