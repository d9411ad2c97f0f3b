/*
 * Installs the connector on an Azure VM by running it through a temporary Custom Script extension.
 * execute accepts only the install action and checks that the server is Azure. It gets the package
 * and installer URL from ConnectorInstallerUrlExtractor, then removes any Custom Script extensions
 * already on the VM. It puts a new timestamp-named extension that downloads and runs the
 * installer, waits for it, and always requests its deletion. Clients are built per install from a
 * REST helper cached per account, and Azure API errors pass through
 * AzureCustomExtExceptionTranslator.
 */
package com.branovia.es.driver.azurevmext;

import com.branovia.azureclient.AzureRestClientHelper;
import com.branovia.azureclient.AzureVmClient;
import com.branovia.azureclient.Extension;
import com.branovia.azureclient.exceptions.AzureApiException;
import com.branovia.es.connector.CommandCallback;
import com.branovia.es.data.ActionTypeEnum;
import com.branovia.es.data.BaseServer;
import com.branovia.es.data.BaseVlinkStateType;
import com.branovia.es.data.CommandResult;
import com.branovia.es.data.ResultTypeEnum;
import com.branovia.es.exceptions.CommandFailedOnDriverException;
import com.branovia.es.sm.AzureAccountDetails;
import com.branovia.es.sm.AzureMachineState;
import com.branovia.es.sm.RequestState;
import com.branovia.es.vlink.Strategy;
import com.branovia.es.vlink.VLinkCommandLineUtils;
import com.branovia.model.AgentPackage;
import com.branovia.os.OsFamily;
import com.branovia.timeutil.SleepService;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureCustomExtStrategy implements Strategy {

    private static final String EXTENSION_NAME_PREFIX = "branovia";
    private static final Logger logger = LoggerFactory.getLogger(AzureCustomExtStrategy.class);

    @Autowired
    private AzureRestHelperCache restHelperCache;

    @Autowired
    SleepService sleepService;

    @Autowired
    ConnectorInstallerUrlExtractor connectorInstallerUrlExtractor;

    @Autowired
    VLinkCommandLineUtils commandLineUtils;

    @Override
    public void execute(RequestState commands, CommandCallback clb) throws CommandFailedOnDriverException {
        logger.debug("Executing " + commands.getAction());

        ActionTypeEnum action = commands.getAction();
        BaseServer server = commands.getBaseServer();

        // Only INSTALL_VLINK is handled; any other action throws UnsupportedOperationException
        // before the server is inspected.
        switch (action) {
            case INSTALL_VLINK:

                assertServerIsAzure(server);

                AgentPackage branoviaPackage = connectorInstallerUrlExtractor.getBranoviaPackage(commands);
                doInstallConnector(server, branoviaPackage);

                // The callback is optional. Success is reported only after the install returns
                // without throwing, so a failure reaches the caller as an exception and no
                // progress is sent.
                if (clb != null) {
                    clb.commandProgress(commands,
                            new CommandResult(ResultTypeEnum.Success));
                }
                return;

            default:
                throw new UnsupportedOperationException("Supporting only connector install");
        }
    }

    private void assertServerIsAzure(BaseServer server) {
        BaseVlinkStateType type = server.getType();
        if (!BaseVlinkStateType.AZURE.equals(type)) {
            throw new IllegalArgumentException("Supporting Azure servers only, server type is: " + type);
        }
    }

    private void doInstallConnector(BaseServer server, AgentPackage branoviaPackage) {

        // The URL is resolved outside the try block, so failures while resolving it skip the Azure
        // exception translator.
        String installerUrl = connectorInstallerUrlExtractor.getInstallerUrl(branoviaPackage, server);

        try {
            doInstallConnectorWithoutTranslatingExceptions(server, branoviaPackage, installerUrl);
        } catch (AzureApiException e) {
            throw AzureCustomExtExceptionTranslator.translate(e);
        }
    }

    private void doInstallConnectorWithoutTranslatingExceptions(BaseServer server,
                                                                AgentPackage branoviaPackage,
                                                                String installerUrl) {

        AzureMachineState azureData = getAndAssertAzureData(server);

        AzureVmClient client = createAzureClient(azureData);
        String rgName = azureData.getResourceGroupName();

        // Runs before the new extension is put, so the extensions found on the VM are deleted and
        // waited for first.
        deleteExistingCustomExtension(client, azureData);

        // The timestamp makes each install's extension name differ from earlier ones, unless two
        // names are made in the same millisecond.
        String extensionName = createExtensionName();

        // The command runs the installer by the last segment of its URL path; for example, a path
        // ending in /binaries/setup.sh gives setup.sh.
        String connectorInstallerFileName = getFilenameFromUrl(installerUrl);
        String[] args = commandLineUtils.createCommandLineArgs(
                server.getOsProperties().getOsFamily(),
                server.getVlinkId(),
                null,
                branoviaPackage.getId());

        // Linux installers are started through /bin/bash, while on other OS families the file name
        // itself is the command. Example: setup.sh with args a and b gives "/bin/bash setup.sh a
        // b".
        boolean isLinux = OsFamily.LINUX.equals(server.getOsProperties().getOsFamily());
        String commandPrefix = isLinux ? "/bin/bash " : "";
        String commandToExecute = String.format("%s%s %s", commandPrefix, connectorInstallerFileName, StringUtils.join(args, ' '));

        logger.info("Will download connector installer from: {}", installerUrl);
        logger.info("Will run command: {}", commandToExecute);

        try {
            // The installer URL is the only file handed to the extension, passed together with the
            // Linux flag and the VM's location.
            Extension ext = client.putCustomExtension(rgName,
                    azureData.getVmName(),
                    extensionName,
                    isLinux,
                    azureData.getLocation(),
                    commandToExecute,
                    new String[]{installerUrl});

            // Waits on the new extension, looked up by the type and name Azure returned for it.
            client.waitForResources(rgName, azureData.getVmName(), ext.getProperties().getType(), new String[]{ ext.getName() });
        } finally {

            // Runs on success and failure alike: the VM's resources are logged and deletion of the
            // temporary extension is requested whichever way the install ends.
            String currentResources = client.getVmResources(rgName, azureData.getVmName());
            logger.info("Done working with new custom extension, about to initiate its deletion. " +
                    "Current resources: {}", currentResources);

            client.deleteExtensionQuietly(rgName, azureData.getVmName(), extensionName);
        }
    }

    private AzureMachineState getAndAssertAzureData(BaseServer server) {
        AzureMachineState azureData = server.getAzureData();

        // Without Azure data the VM can't be addressed, so the install fails with
        // IllegalArgumentException before any Azure call.
        if (azureData == null) {
            throw new IllegalArgumentException("Azure access details not available for this server.");
        }
        return azureData;
    }

    private AzureVmClient createAzureClient(AzureMachineState azureData) {
        // The REST helper comes from the per-account cache and is reused across installs. The VM
        // client is new for each install and bound to the subscription, and it gets the shared
        // sleep service for its waits.
        AzureRestClientHelper restHelper = getRestHelper(azureData.getAccountDetails());
        AzureVmClient client = new AzureVmClient(restHelper, azureData.getSubscriptionId());
        client.setSleepService(sleepService);
        return client;
    }

    private void deleteExistingCustomExtension(AzureVmClient client, AzureMachineState azureData) {
        // With an empty name list, this call is used here to list the Custom Script extensions
        // currently on the VM.
        List<Extension> foundExtensions = client.waitForResources(azureData.getResourceGroupName(), azureData.getVmName(),
                "CustomScriptExtension", new String[0]);

        boolean hadPreExistingExtensions = foundExtensions.size() > 0;

        // Names are copied out before deleting so the same names can be waited on afterwards.
        String[] foundExtensionNames =
                foundExtensions.stream().
                        map(x -> x.getName()).
                        toArray(size -> new String[size]);

        for (String foundExtensionName : foundExtensionNames) {
            logger.info("Initiating delete of pre-existing custom extension: {}", foundExtensionName);
            client.deleteExtension(azureData.getResourceGroupName(), azureData.getVmName(), foundExtensionName);
        }

        // The one-second pause lets the deletions begin before the code waits again on the deleted
        // names. When nothing was found, both the pause and the wait are skipped.
        if (hadPreExistingExtensions) {
            sleepService.sleep(1000L, "custom extensions to start being deleted");
            client.waitForResources(azureData.getResourceGroupName(), azureData.getVmName(),
                    "CustomScriptExtension", foundExtensionNames);
        } else {
            logger.info("No pre-existing custom extensions found, nothing to delete.");
        }
    }

    /**
     * The name is "branovia" plus a UTC timestamp at millisecond resolution, always 7 + 19 = 26
     * characters. The time comes from sleepService, so a controlled clock gives a fixed name.
     */
    private String createExtensionName() {
        DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Example: a clock at 0 ms gives "branovia19700101_000000_000".
        return EXTENSION_NAME_PREFIX + df.format(new Date(sleepService.currentTimeMillis()));
    }

    private AzureRestClientHelper getRestHelper(AzureAccountDetails accountDetails) {
        return restHelperCache.getClient(accountDetails);
    }

    private String getFilenameFromUrl(String url) {
        try {
            // Only the URL path is used, so a query string never becomes part of the name; a
            // malformed URL becomes an IllegalArgumentException.
            return FilenameUtils.getName(new URL(url).getPath());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Lets the cache be replaced when the strategy is built outside Spring.
     */
    public void setRestHelperCache(AzureRestHelperCache restHelperCache) {
        this.restHelperCache = restHelperCache;
    }
}
