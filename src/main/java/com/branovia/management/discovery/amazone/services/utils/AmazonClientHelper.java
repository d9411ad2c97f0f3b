/*
 * Creates AWS clients (EC2, STS, Organizations) and turns EC2 instance data into EndpointServer
 * records for discovery. retrieveVms asks for every region, re-points one EC2 client at each
 * region's endpoint in turn and maps each instance's fields, IPs, OS, power state, tags and
 * key-pair credentials onto a new endpoint. Regions that fail are collected rather than aborting
 * the run. getAllRelatedClients lists the active accounts of an AWS organization, assumes a
 * configured member role in each one except the caller's own, and returns one EC2 client per
 * account. The Windows password and instance validation calls serve the password retriever.
 */
package com.branovia.management.discovery.amazone.services.utils;

import ch.lambdaj.Lambda;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.GetPasswordDataRequest;
import com.amazonaws.services.ec2.model.GetPasswordDataResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;
import com.amazonaws.services.ec2.model.InstancePrivateIpAddress;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.organizations.AWSOrganizations;
import com.amazonaws.services.organizations.AWSOrganizationsClientBuilder;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.ListAccountsRequest;
import com.amazonaws.services.organizations.model.ListAccountsResult;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.amazonaws.services.securitytoken.model.GetCallerIdentityRequest;
import com.google.common.base.Strings;
import com.branovia.annotations.performance.Measure;
import com.branovia.core.endpoints.entities.InstanceIdAndRegion;
import com.branovia.core.tags.services.TagService;
import com.branovia.management.credentials.services.CredentialsService;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.branovia.os.OsFamily;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.properties.BranoviaProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AmazonClientHelper {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private TagService tagService;

    @Autowired
    private CredentialsService credentialsService;

    @Autowired
    private AmazonMockHelper amazonMockHelper;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    @Qualifier("amazonOsPropertiesNormalizer")
    private OsPropertiesNormalizer osPropertiesNormalizer;

    public static final String ACTIVE_ACCOUNT_STATUS = "ACTIVE";

    /**
     * The mock check comes first, so a matching mock key returns the mock client and ignores the
     * secret and token. A null session token gives plain key credentials. A non-null token, as
     * returned by an assumed role, gives session credentials. The socket timeout (in milliseconds,
     * as ClientConfiguration takes it) is applied only when it is configured.
     */
    public AmazonEC2 createClient(String accessKeyId, String secretKey, String sessionToken)
    {
        if (amazonMockHelper.isMockRequired(accessKeyId))
        {
            return amazonMockHelper.createClient();
        }

        AWSCredentials credentials;
        credentials = (sessionToken == null) ?
                new BasicAWSCredentials(accessKeyId, secretKey) :
                new BasicSessionCredentials(accessKeyId, secretKey, sessionToken);

        Integer awsSocketTimeout = branoviaProperties.getAWSSocketTimeout();
        ClientConfiguration clientConfiguration = null;
        if (awsSocketTimeout != null){
              clientConfiguration = new ClientConfiguration().withSocketTimeout(awsSocketTimeout);
        }

        AmazonEC2Client client = (clientConfiguration == null) ?
                                     new AmazonEC2Client(credentials) :
                                     new AmazonEC2Client(credentials, clientConfiguration);

        String endpointUrl = branoviaProperties.getAwsEndpoint();
        // A configured endpoint override replaces the client's default endpoint; an empty or null
        // value keeps the default.
        if (!StringUtils.isEmpty(endpointUrl)) {
            client.setEndpoint(endpointUrl);
        }
        return client;
    }

    /**
     * The discovery source keeps its secret as a secure-string reference, so it is resolved
     * through secureStringService before use. Unlike the key-based variant, this client has no
     * mock check and no socket timeout. The region is set only when it is non-null. Because the
     * endpoint override is applied after the region, a configured override wins over the region's
     * endpoint.
     */
    public AmazonEC2 createClient(AmazonDiscoverySource discoverySource, String region) {

        AWSCredentials credentials = new BasicAWSCredentials(discoverySource.getAccessKey(),
                secureStringService.read(discoverySource.getSecretKey()));

        AmazonEC2Client client = new AmazonEC2Client(credentials);
        if (region != null)
            client.setRegion(RegionUtils.getRegion(region));

        String endpointUrl = branoviaProperties.getAwsEndpoint();
        if (!StringUtils.isEmpty(endpointUrl)) {
            client.setEndpoint(endpointUrl);
        }
        return client;
    }

    /**
     * Returns the encrypted password data together with its timestamp. Any runtime exception is
     * logged as a warning and turned into null, which the caller treats as "skip this instance".
     */
    public AmazonWindowsPasswordAndChangeTime getEncryptedWindowsAdminPasswordFor(AmazonEC2 client,
                                                                                  String instanceId) {
        GetPasswordDataRequest passwordDataRequest = new GetPasswordDataRequest(instanceId);
        try {
            GetPasswordDataResult passwordData = client.getPasswordData(passwordDataRequest);
            return new AmazonWindowsPasswordAndChangeTime(passwordData.getPasswordData(), passwordData.getTimestamp());
        } catch (RuntimeException e) {
            logger.warn("Failed to retrieve password data for {}: {}", instanceId, e.getMessage());
            return null;
        }
    }

    /**
     * Failing to list regions is fatal and is rethrown wrapped. A failure inside one region is
     * logged, that region's name is added to regionsWithErrors (when the list is non-null) and the
     * loop goes on. The same client is re-pointed at each region's endpoint in turn, so after the
     * call it targets the last region tried.
     */
    @Measure
    public List<EndpointServer> retrieveVms(AmazonEC2 client, ImportTagsBo importTagsBo, List<String> regionsWithErrors, String accountId) {
        List<EndpointServer> endpoints = new ArrayList<>();

        List<Region> regions;
        try {
            regions = client.describeRegions().getRegions();
        } catch (Exception ex) {
            logger.error("Failed to retrieve regions from Amazon", ex);
            throw new RuntimeException("Failed to retrieve regions from Amazon", ex);
        }

        for (Region region : regions) {
            List<Reservation> reservations;
            try {
                client.setEndpoint(region.getEndpoint());
                reservations = client.describeInstances().getReservations();
            } catch (Exception ex) { //Report error and continue
                logger.error("Failed to retrieve VM instances from Amazon for region {}: {}", region.getRegionName(), ex.getMessage());
                if (regionsWithErrors != null) {
                    regionsWithErrors.add(region.getRegionName());
                }
                continue;
            }

            // Instances are added one by one. If the third instance of a region fails to convert,
            // the first two stay in the result while the region is still reported as failed.
            try {
                for (Reservation reservation : reservations) {
                    for (Instance instance : reservation.getInstances()) {
                        endpoints.add(instanceToEndpoint(instance, region, importTagsBo, accountId));
                    }
                }
            } catch (Exception ex) { //Report error and continue
                logger.error("Failed to process valid VM instances from Amazon for region {}", region, ex);
                if (regionsWithErrors != null) {
                    regionsWithErrors.add(region.getRegionName());
                }
            }
        }
        return endpoints;
    }


    /**
     * Status starts as UNKNOWN. Tags and credentials are set last. The region name comes from the
     * describeRegions entry rather than from the instance.
     */
    private EndpointServer instanceToEndpoint(Instance instance, Region region, ImportTagsBo importTagsBo, String accountId) {
        EndpointServer endpoint = new EndpointServer();
        endpoint.setInstanceUuid(instance.getInstanceId());
        setName(endpoint, instance);
        endpoint.setType(MachineType.AWS);
        endpoint.setStatus(EndpointServerStatus.UNKNOWN);
        endpoint.setDnsName(instance.getPrivateDnsName());
        setIps(endpoint, instance);
        setOs(endpoint, instance);
        setState(endpoint, instance);
        endpoint.setAwsPublicDnsName(instance.getPublicDnsName());
        endpoint.setAwsAccountId(accountId);
        endpoint.setAwsPublicIpAddress(instance.getPublicIpAddress());
        endpoint.setAwsInstanceType(instance.getInstanceType());
        endpoint.setAwsLaunchTime(instance.getLaunchTime());
        endpoint.setAwsVirtualzation(instance.getVirtualizationType());
        endpoint.setAwsZone(instance.getPlacement().getAvailabilityZone());
        endpoint.setAwsRegion(region.getRegionName());
        setAwsTags(endpoint, instance, importTagsBo);
        setCredentials(endpoint, instance);

        return endpoint;
    }

    /**
     * The first tag whose key equals "Name" in any letter case sets the endpoint name. With no
     * such tag, the name is left unset.
     */
    private void setName(EndpointServer endpoint, Instance instance) {
        for (Tag tag : instance.getTags()) {
            if (tag.getKey().equalsIgnoreCase("Name")) {
                endpoint.setName(tag.getValue());
                break;
            }
        }
    }

    private void setIps(EndpointServer endpoint, Instance instance) {
        List<String> ips = getPublicAndPrivateIps(instance);
        endpoint.setIps(ips);
    }

    /**
     * The public IP comes first, then every private IP of every network interface in the order
     * returned. Blank values are dropped, but nothing removes duplicates.
     */
    private List<String> getPublicAndPrivateIps(Instance instance) {
        List<String> ips = new ArrayList<>();

        addPublicIp(ips, instance);

        addPrivateIps(ips, instance);

        return ips;
    }

    private void addPublicIp(List<String> ips, Instance instance) {
        addIpAddressIfValid(ips, instance.getPublicIpAddress());
    }

    private void addPrivateIps(List<String> ips, Instance instance) {
        List<InstanceNetworkInterface> networkInterfaces = instance.getNetworkInterfaces();
        for (InstanceNetworkInterface networkInterface : networkInterfaces) {
            List<InstancePrivateIpAddress> privateIpAddresses = networkInterface.getPrivateIpAddresses();
            for (InstancePrivateIpAddress privateIpAddress : privateIpAddresses) {
                addIpAddressIfValid(ips, privateIpAddress.getPrivateIpAddress());
            }
        }
    }

    private void addIpAddressIfValid(List<String> ips, String ipAddress) {
        // With a single argument, isNoneBlank is true only for a string that is non-null,
        // non-empty and not all whitespace.
        if (StringUtils.isNoneBlank(ipAddress))
            ips.add(ipAddress);
    }

    private void setOs(EndpointServer endpoint, Instance instance) {
        // The guest OS full name and OS name are both derived from the normalized family, so they
        // follow the EC2 platform value and not a reported OS string.
        OsFamily osFamily = osPropertiesNormalizer.normalizeFamily(instance.getPlatform());

        endpoint.setOsFamily(osFamily);
        endpoint.setGuestOSFullName(osFamily.camelCaseName());
        endpoint.setOsArchitecture(osPropertiesNormalizer.normalizeArchitecture(instance.getArchitecture()));
        endpoint.setOsName(OsFamily.inferOsNameFromOsFamily(osFamily));
    }

    private void setState(EndpointServer endpoint, Instance instance) {

        // Only the exact state name "running" maps to ON. Every other state, such as pending,
        // stopping or stopped, maps to OFF.
        if (instance.getState().getName().equals("running")) //Aws specific
        {
            endpoint.setPowerState(EndpointServerPowerState.ON);
        } else {
            endpoint.setPowerState(EndpointServerPowerState.OFF);
        }
    }

    /**
     * NONE leaves the endpoint's tags untouched. Otherwise each valid EC2 tag becomes a
     * "key=value" name. SPECIFIC keeps only names whose key is in the import set, while any other
     * strategy keeps them all. For example, EC2 tags Env=prod and Team=ops with an import set
     * {Env} give ["Env=prod"]. Names not yet stored are created. When the final name list is
     * empty, the endpoint's tags are not changed.
     */
    private void setAwsTags(EndpointServer endpoint, Instance instance, ImportTagsBo importTagsBo) {

        if (importTagsBo.getStrategy() == TagsImportStrategy.NONE) {
            return;
        }

        Set<String> tagNames = new HashSet<>();
        for (Tag tag : instance.getTags()) {
            if (valid(tag))
                tagNames.add(tag.getKey() + "=" + tag.getValue());
        }

        Set<String> tagsToImport = importTagsBo.getTags();
        Collection<String> awsTagNamesToAssign;
        if (importTagsBo.getStrategy() == TagsImportStrategy.SPECIFIC) {
            awsTagNamesToAssign = tagNames.stream()
                    .filter(name -> tagsToImport.contains(com.branovia.model.Tag.getKey(name)))
                    .collect(Collectors.toList());
        } else {
            awsTagNamesToAssign = tagNames;
        }


        String[] namesToAssignAsArray = awsTagNamesToAssign.toArray(new String[]{});
        // This first read only lets createTagsIfNeeded find which names are missing from the
        // store.
        Set<com.branovia.model.Tag> tags = new HashSet<>(tagService.readBySourceAndNames(TagSource.AWS, namesToAssignAsArray));
        createTagsIfNeeded(tags, awsTagNamesToAssign);

        if (!awsTagNamesToAssign.isEmpty()) {
            Set<com.branovia.model.Tag> objectTags = endpoint.getTags();
            List<com.branovia.model.Tag> oldTags = new LinkedList<>(objectTags);

            // The store is read again after the creation attempts. As a result, newly created tags
            // are included, and a name whose creation failed is simply left off.
            Set<com.branovia.model.Tag> persistedTags = tagService.readBySourceAndNames(TagSource.AWS, namesToAssignAsArray);
            objectTags.addAll(persistedTags);

            // addAll followed by retainAll leaves exactly the persisted set, so any tag the
            // endpoint held before that is not in this read is removed.
            objectTags.retainAll(persistedTags);

            if (branoviaProperties.getLogTagsChangesEnabled()) {
                logger.info(EndpointServer.getTagLogString("AmazonClientHelper.setAwsTags", endpoint, oldTags));
            }
        }
    }

    /**
     * Excludes the "Name" tag (any letter case), which becomes the endpoint name. It also excludes
     * keys with AWS's reserved "aws:" prefix (a case-sensitive check here) and tags whose value is
     * null or empty.
     */
    private boolean valid(Tag tag) {
        return !tag.getKey().equalsIgnoreCase("Name") &&
                !tag.getKey().startsWith("aws:") &&
                !Strings.isNullOrEmpty(tag.getValue());
    }

    /**
     * When the counts match, every name is taken to exist already and no lookup is made. Otherwise
     * the tags are indexed by name and each missing name is created as an orange AWS-source tag. A
     * creation failure is logged and skipped. Since the tag is still absent from the store, a
     * later discovery run will try again.
     */
    private void createTagsIfNeeded(Collection<com.branovia.model.Tag> tags, Collection<String> names) {
        if (tags.size() != names.size()) {
            Map<String, com.branovia.model.Tag> index = Lambda.index(tags,
                    Lambda.on(com.branovia.model.Tag.class).getName());
            for (String name : names) {
                if (!index.containsKey(name)) {
                    try {
                        tags.add(tagService.create(name, TagColor.ORANGE, TagSource.AWS));
                    } catch (RuntimeException ex) {
                        if (logger.isWarnEnabled()) {
                            logger.warn("Failed to create tag '{}' due to  {}. Will retry on next iteration",
                                    name, ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    private void setCredentials(EndpointServer endpoint, Instance instance) {
        // Credentials are matched by the instance's EC2 key pair name among public credentials;
        // with no match, the endpoint keeps none.
        Credentials credentials = credentialsService.readPublicByName(instance.getKeyName());
        if (credentials != null) {
            endpoint.setCredentials(credentials);
        }
    }

    /**
     * The request names a single instance id, so only the first instance of the first reservation
     * is checked. The result is true only for state code 16. An empty or null reservation list,
     * any other state, or a runtime exception all give false and, except for the other-state case,
     * log an error.
     */
    public boolean validateInstance(AmazonEC2 client, InstanceIdAndRegion instance) {
        DescribeInstancesRequest describeInstanceRequest = new DescribeInstancesRequest()
                .withInstanceIds(instance.getInstanceId());
        try {
            DescribeInstancesResult describeInstanceResult = client.describeInstances(describeInstanceRequest);
            List<Reservation> reservations = describeInstanceResult.getReservations();
            if (null == reservations || reservations.isEmpty()) {
                logger.error("Failed to validate aws intance with id '{}' ", instance.getInstanceId());
                return false;
            }
            InstanceState state = reservations.get(0).getInstances().get(0).getState();
            if (state.getCode() == 16) { // 16 is the 'running' state code
                return true;
            }
            return false; // stopped, or terminated or 'aws is unaware' :-).
        } catch (RuntimeException e) {
            logger.error("Failed to validate aws intance with id '{}' due to  {}. ",
                    instance.getInstanceId(), e.getMessage());
        }
        return false;
    }

    /** The configured region, or the configured endpoint (signed for that region) when one is set, as the EC2 clients take it. */
    private <B extends AwsClientBuilder<B, ?>> B withRegionOrEndpoint(B builder) {
        String endpointUrl = branoviaProperties.getAwsEndpoint();
        return StringUtils.isEmpty(endpointUrl) ? builder.withRegion(branoviaProperties.getAwsCurrentRegion())
                : builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpointUrl, branoviaProperties.getAwsCurrentRegion()));
    }

    /**
     * Returns the account that owns the given keys. The STS client is shut down in the finally
     * block, so it is released even when the call throws.
     */
    public String getCurrentAccountId(String accessKey, String secretKey) {
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        AWSSecurityTokenService stsClient = withRegionOrEndpoint(AWSSecurityTokenServiceClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials)))
                .build();
        try {
            return stsClient.getCallerIdentity(new GetCallerIdentityRequest()).getAccount();
        } finally {
            stsClient.shutdown();
        }
    }

    /**
     * An exception while listing organization accounts propagates to the caller, while a failure
     * for a single account only drops that account from the map. The returned map never holds the
     * caller's own account, and it holds nothing for accounts whose role assumption failed.
     */
    @Measure
    public Map<AmazonEC2, String> getAllRelatedClients(String accessKey, String secretKey) {
        Map<AmazonEC2, String> clients = new HashMap<>();
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);

        List<String> relatedAccountIds = this.getRelatedActiveAccountIds(credentials);

        logger.info("Active child accounts founds: {}", relatedAccountIds.size());

        // we don't need to re-assume root role for the account it was originally started with
        String currentClientAccountId = getCurrentAccountId(accessKey, secretKey);
        // This removes only the caller's own account id. If the caller is not among the listed
        // accounts, the list stays as it was.
        relatedAccountIds.remove(currentClientAccountId);
        if(!relatedAccountIds.isEmpty()) {
            // Built only when needed; each assume-role failure is caught, so it is always shut down.
            AWSSecurityTokenService stsClient = withRegionOrEndpoint(AWSSecurityTokenServiceClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(credentials)))
                    .build();
            relatedAccountIds.forEach(accountId -> {
                try {
                    // For example, account 111122223333 with member role "MemberRole" gives the
                    // ARN "arn:aws:iam::111122223333:role/MemberRole" and the session name
                    // "JET_PATCH_SESSION_111122223333".
                    AssumeRoleRequest request = new AssumeRoleRequest()
                            .withRoleArn(String.format("arn:aws:iam::%s:role/%s", accountId, branoviaProperties.getAwsMembersRole()))
                            .withRoleSessionName("JET_PATCH_SESSION_" + accountId);

                    AssumeRoleResult result = stsClient.assumeRole(request);

                    com.amazonaws.services.securitytoken.model.Credentials assumedRoleCredentials = result.getCredentials();
                    // The non-null session token selects session credentials in createClient.
                    // These clients also pass through the mock check, the timeout and the endpoint
                    // override, but get no region here.
                    AmazonEC2 client = createClient(assumedRoleCredentials.getAccessKeyId(),
                            assumedRoleCredentials.getSecretAccessKey(),
                            assumedRoleCredentials.getSessionToken());
                    clients.put(client, accountId);
                } catch (Exception ex) {
                    logger.error("Assume role failed ", ex);
                }
            });
            stsClient.shutdown();
        }
        return clients;
    }

    /**
     * Pages through ListAccounts until no next token is returned, and shuts the Organizations
     * client down in the finally block even if a page fails. Accounts whose status is anything
     * other than ACTIVE are logged in one warning and left out, and the ids of the ACTIVE ones are
     * returned in listing order.
     */
    private List<String> getRelatedActiveAccountIds(BasicAWSCredentials credentials) {
        AWSOrganizations organizationsClient = withRegionOrEndpoint(AWSOrganizationsClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials)))
                .build();

        List<Account> accounts = new ArrayList<>();
        try {
            // A null token makes the first request fetch the first page.
            String nextToken = null;
            do {
                ListAccountsRequest listAccountsRequest = new ListAccountsRequest();
                listAccountsRequest.setNextToken(nextToken);

                ListAccountsResult listAccountsResult = organizationsClient.listAccounts(listAccountsRequest);
                accounts.addAll(listAccountsResult.getAccounts());
                nextToken = listAccountsResult.getNextToken();
            } while (nextToken != null);
        } finally {
            organizationsClient.shutdown();
        }

        List<Account> notActiveAccounts = accounts.stream()
                .filter(account -> !ACTIVE_ACCOUNT_STATUS.equals(account.getStatus()))
                .collect(Collectors.toList());

        if(CollectionUtils.isNotEmpty(notActiveAccounts)) {
            String notActiveAccountIds = notActiveAccounts.stream().map(Account::getId).collect(Collectors.joining(", "));
            logger.warn("Accounts with ids {} are NOT active and VM's won't be retrieved from them", notActiveAccountIds);
        }

        return accounts.stream()
                .filter(account -> ACTIVE_ACCOUNT_STATUS.equals(account.getStatus()))
                .map(Account::getId)
                .collect(Collectors.toList());
    }
}
