/*
 * Reads the SymphonySummit settings from the application properties, configures the shared client
 * with them, and carries out ticket creation, update, reopen, status reading, closing, cancelling
 * and direct status changes. setup() must run first, because most other methods read the config
 * field it fills. Creation, update and reopen all go through handleCreateOrUpdateTicket, which
 * retries connection timeouts and takes the ticket ID from the reply message. Close, cancel and
 * setTicketStatus go through changeTicketStatus, which fetches the ticket, changes its status,
 * writes the whole ticket back and reports the outcome as a boolean instead of throwing.
 */
package com.branovia.management.symphonysummit.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.symphonysummit.client.SymphonySummitClient;
import com.branovia.management.symphonysummit.entities.SymphonySummitConfig;
import com.branovia.management.symphonysummit.entities.SymphonySummitTicket;
import com.branovia.management.symphonysummit.entities.response.SymphonySummitGenericResponse;
import com.branovia.management.symphonysummit.entities.response.SymphonySummitTicketResponse;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton, so the config field and the configured client are shared by every caller of
 * this service.
 */
@Service
public final class SymphonySummitServiceImpl implements SymphonySummitService
{
    private final Logger logger= LoggerFactory.getLogger(getClass());

    /* Mandatory dependencies */
    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * Configured by setup() with the current config and the provider name; every remote call in
     * this class goes through it.
     */
    @Autowired
    private SymphonySummitClient client;

    /* Response prefixes and constants */
    private static final String CREATE_TICKET_RESPONSE="Change Record created successfully. Change Record ID - ";
    /**
     * The server's reply message begins with this prefix on an update, or with the create prefix
     * above on a creation; whatever follows the prefix is treated as the ticket ID.
     */
    private static final String UPDATE_TICKET_RESPONSE="Change Record details are updated successfully. CHANGE RECORD ID- ";
    /**
     * Fixed text written into a ticket's cancellation reason whenever it is cancelled through
     * cancelTicket or setTicketStatus.
     */
    private static final String CANCELLATION_REASON="Cancelled via JetPatch";

    /**
     * Snapshot taken by setup() and null until it runs; later property changes take effect only
     * after setup() runs again.
     */
    private SymphonySummitConfig config;

    /**
     * Assigns config even when both integrations are off. The provider name and the client are set
     * up only when at least one of them is enabled.
     */
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional
    public void setup() throws BranoviaException
    {

        config=read();

        // Either the activity flag or the remediation-plan flag is enough to configure the client.
        if (config.isEnabled() || config.isRemediationPlanEnabled())
        {
            final String itsmName=readName();

            if (logger.isInfoEnabled())
                logger.info("'"+itsmName+"' Activity ("+config.isEnabled()+")/Remediation ("+config.isRemediationPlanEnabled()+") integration is enabled. User \""+config.getUserName()+"\" will create/poll tickets on/from host "+config.getHostUrl());

            // Stored on the config so that error messages built from config.getItsmName() carry
            // the provider name.
            config.setItsmName(itsmName);

            client.setup(config,readName());
            client.validateConfiguration();  // Fails early on an invalid configuration
        }
    }

    /**
     * Builds a new config object from the properties on every call, with nothing cached, so
     * changes to one returned object never reach the config field.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public SymphonySummitConfig read()
    {
                    return new SymphonySummitConfig()
                    .setEnabled(branoviaProperties.getSymphonySummitEnabled())
                    .setRemediationPlanEnabled(branoviaProperties.getSymphonySummitRemediationPlanEnabled())
                    .setUserName(branoviaProperties.getSymphonySummitUserName())
                    .setPassword(branoviaProperties.getSymphonySummitPassword())
                    .setApiKey(branoviaProperties.getSymphonySummitApiKey())
                    .setHostUrl(branoviaProperties.getSymphonySummitHostUrl())
                    .setPollingIntervalMinutes(branoviaProperties.getSymphonySummitPollingIntervalMinutes())
                    .setInstanceName(branoviaProperties.getSymphonySummitInstanceName())
                    .setPriority(branoviaProperties.getSymphonySummitPriority())
                    .setCriticality(branoviaProperties.getSymphonySummitCriticality())
                    .setRisk(branoviaProperties.getSymphonySummitRisk())
                    .setWorkgroupAssigned(branoviaProperties.getSymphonySummitWorkgroupAssigned())
                    .setWorkgroupOwned(branoviaProperties.getSymphonySummitWorkgroupOwned())
                    .setClassification(branoviaProperties.getSymphonySummitClassification())
                    .setTicketStatusNew(branoviaProperties.getSymphonySummitTicketStatusNew())
                    .setCategory(branoviaProperties.getSymphonySummitCategory())
                    .setChangeTypeName(branoviaProperties.getSymphonySummitChangeTypeName())
                    .setImpact(branoviaProperties.getSymphonySummitImpact())
                    .setDepartmentCode(branoviaProperties.getSymphonySummitDepartmentCode())
                    .setDepartmentName(branoviaProperties.getSymphonySummitDepartmentName())
                    .setApprovalTimeoutHours(branoviaProperties.getSymphonySummitApprovalTimeoutHours())
                    .setTicketStatusApprovedList(branoviaProperties.getSymphonySummitTicketStatusApprovedList())
                    .setTicketStatusPendingList(branoviaProperties.getSymphonySummitTicketStatusPendingList())
                    .setTicketStatusCancelledList(branoviaProperties.getSymphonySummitTicketStatusCancelledList())
                    .setTicketStatusRejectedList(branoviaProperties.getSymphonySummitTicketStatusRejectedList())
                    .setTicketStatusClosed(branoviaProperties.getSymphonySummitTicketStatusClosed())
                    .setClosureCategoryId(branoviaProperties.getSymphonySummitClosureCategoryId())
                    .setClosureCategoryName(branoviaProperties.getSymphonySummitClosureCategoryName())
                    .setClosureCode(branoviaProperties.getSymphonySummitClosureCode())
                    .setProxyEnabled(branoviaProperties.isProxyItsmEnabled())
                    .setProxyHost(branoviaProperties.getProxyHost())
                    .setProxyPort(branoviaProperties.getProxyPort())
                    .setProxyUsername(branoviaProperties.getProxyUsername())
                    .setProxyPassword(branoviaProperties.getProxyPassword());
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public TicketingProviderConfigurations readConfigurations()
    {
        // Masks both passwords on a freshly read copy, so the config field used for real requests
        // keeps its secrets.
        return read().setPassword("*******").setProxyPassword("*******");
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public String readName()
    {
        // Fixed provider name, used in log lines, exception messages and as the client's name.
        return "Symphony SummitAI";
    }

    /**
     * Delegates to handleCreateOrUpdateTicket with a null ticket ID, which selects the create
     * path, the create reply prefix and the creation error messages.
     */
    @Override
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(readOnly = true)
    public String createTicket(String correlationId, String description, String shortDescription, Map<String, Object> ticketProperties, final boolean forRP, String templateId) throws BranoviaException
    {
        return handleCreateOrUpdateTicket(t ->
            {
                try {
                    // Passes the short description before the full description to the client.
                    return client.createTicket(correlationId, shortDescription, description, ticketProperties);
                }catch(IOException e)
                {
                    // Keeps the IOException as the cause, because handleCreateOrUpdateTicket
                    // retries only when that cause is a ConnectTimeoutException. The message reads
                    // config, so setup() must have run.
                    throw new BranoviaException(config.getItsmName()+" cannot create a ticket for correlationId="+correlationId, e);
                }
            }, null);   // The "null" means "creation"
    }

    /**
     * Forces the status back to the configured new-ticket status and flags the write as a
     * re-creation. Because prependDesc is false, the new description is appended after the
     * existing information.
     */
    @Override
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(readOnly = true)
    public String reopenTicket(String correlationId, String description, String shortDescription, Map<String, Object> ticketProperties, final boolean forRP, String ticketId) throws BranoviaException
    {
        // Reopen is simple update of ticket with new description plus status change.
        return handleUpdateTicket(correlationId, description, shortDescription, ticketProperties, false, ticketId, config.getTicketStatusNew(), true);
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(readOnly = true)
    public String updateTicket(String correlationId, String description, String shortDescription, Map<String, Object> ticketProperties, boolean prependDesc, boolean forRP, String ticketId) throws BranoviaException
    {
        // A null new status keeps the ticket's current status, and the write is not flagged as a
        // re-creation.
        return handleUpdateTicket(correlationId, description, shortDescription, ticketProperties, prependDesc, ticketId, null, false);
    }

    /**
     * Fetches the current ticket, edits it and writes the whole ticket back. A null newStatus
     * keeps the current status. A ticket that cannot be read or found raises an BranoviaException.
     */
    private String handleUpdateTicket(String correlationId, String description, String shortDescription, Map<String, Object> ticketProperties, boolean prependDesc, String ticketId, String newStatus, final boolean isReCreation) throws BranoviaException
    {
        // Get the ticket first to retrieve the information, which will be used to create
        // the request for updating
        final SymphonySummitTicket ticket;

        // The whole ticket is fetched first because the write-back sends every field, not only the
        // changed ones.
        try
        {
            ticket=getTicket(ticketId);
        }
        catch (IOException e)
        {
            // Read failures are not retried here; only the write step below goes through the
            // timeout retry.
            throw new BranoviaException(readName()+": The existing ticket cannot be found, ID="+ticketId, e);
        }

        // getTicket returns null when the reply has no ticket whose change request ID matches
        // exactly.
        if (ticket == null)
        {
            throw new BranoviaException(readName()+": The existing ticket cannot be found, ID="+ticketId);
        }

        if (newStatus != null) ticket.setStatus(newStatus);

        // The short description always replaces the ticket's description, and a null short
        // description clears it to an empty string.
        ticket.setDescription(shortDescription==null? "" : shortDescription);

        // We need to combine existing information and new description
        if (!StringUtils.isBlank(description))
        {
            // Read the existing information from the ticket
            final String existingDesc=ticket.getInformation();
            // Example: existing "A" and new "B" give "B\nA" when prependDesc is true and "A\nB"
            // otherwise. If the existing information is blank, "B" alone is stored.
            if (!StringUtils.isBlank(existingDesc))
            {
                if (prependDesc)
                    description=description+ "\n" +existingDesc;
                else
                    description=existingDesc+ "\n" +description;
            }
        }

        // A blank or null description keeps the stored information, with null stored as empty.
        ticket.setInformation(StringUtils.isBlank(description)? StringUtils.defaultString(ticket.getInformation()) : description);

        // Keep this similar to createTicket() and reuse the parsing logic
        return handleCreateOrUpdateTicket(
            t -> {

                try
                {
                    // Sends the edited ticket under ticketId, so handleCreateOrUpdateTicket uses
                    // the update prefix when it parses the reply.
                    return client.createOrUpdateTicket(correlationId, ticket, ticketId, ticketProperties, isReCreation);
                } catch (IOException e)
                {
                    // The cause is kept so that a connect timeout is retried, exactly as in
                    // createTicket.
                    throw new BranoviaException(config.getItsmName()+" cannot update a ticket for correlationId="+correlationId, e);
                }
            },
            ticketId);
    }

    /**
     * Exceptions from getTicket propagate to the caller. A missing ticket ID or an unmatched
     * ticket produces NOT_FOUND, not an exception.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public ExternalTicketStatus readStatus(String correlationId, String ticketId) throws IOException, BranoviaException
    {
        // Starts as NOT_FOUND and keeps the given ID for display; only a fetched ticket with a
        // recognised status changes this.
        ExternalTicketStatus externalTicketStatus=new ExternalTicketStatus().setStatus(ExternalTicketStatus.Status.NOT_FOUND).setDisplayableId(ticketId);

        final SymphonySummitTicket ticket;

        // A null ID skips the remote lookup entirely.
        if (ticketId == null)
            ticket=null;
        else
            ticket=getTicket(ticketId);

        if (ticket != null)
        {
            final String status=ticket.getStatus();

            // The checks run in a fixed order and the first match wins. A status listed as both
            // approved and pending gives APPROVED. The closed status is a single value compared
            // with equals. An unmatched status stays NOT_FOUND and only logs a warning.
            if (config.getTicketStatusApproved().contains(status))
                externalTicketStatus.setStatus(ExternalTicketStatus.Status.APPROVED);
            else if (config.getTicketStatusPending().contains(status))
                externalTicketStatus.setStatus(ExternalTicketStatus.Status.PENDING);
            else if (config.getTicketStatusCancelled().contains(status))
                externalTicketStatus.setStatus(ExternalTicketStatus.Status.CANCELLED);
            else if (config.getTicketStatusRejected().contains(status))
                externalTicketStatus.setStatus(ExternalTicketStatus.Status.REJECTED);
            else if (config.getTicketStatusClosed().equals(status))
                externalTicketStatus.setStatus(ExternalTicketStatus.Status.DONE);
            else
                logger.warn("Failed to resolve the status of ticket "+ticket+" on '"+readName()+"'.  Retrieved status is "+status);
        }

        return externalTicketStatus;
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(readOnly = true)
    public boolean closeTicket(String correlationId, String ticketId, Map<String, Object> params)
    {
        // Uses the single configured closed status and also copies the closure category and code
        // from config onto the ticket before the write.
        final boolean res=changeTicketStatus(correlationId, ticketId, config.getTicketStatusClosed(), createClosingTicketFunc());
        // Never throws for a remote failure, because changeTicketStatus turns those into false.
        logger.info(readName()+" Closing ticket with ID="+ticketId+" for correlationID="+correlationId+" finished with "+(res? "success" : "failure"));
        return res;
    }

    /**
     * Sets newStatus, applies the optional extra field changes through func, then writes the whole
     * ticket back. I/O and Branovia errors never escape from here; they are logged and reported as
     * false. newStatus must not be null.
     */
    private boolean changeTicketStatus(String correlationId, String ticketId, final String newStatus, Function<SymphonySummitTicket, Void> func)
    {
        // Catches only IOException and BranoviaException; a connect timeout here is not retried.
        try
        {
            SymphonySummitTicket ticket=getTicket(ticketId);

            // A missing ticket, or one already in newStatus, skips the write and falls through to
            // the final warning and false.
            if (ticket != null && !newStatus.equals(ticket.getStatus()))
            {
                ticket.setStatus(newStatus);

                // Runs after the status is set, so the function can add the cancellation reason or
                // closure fields to the same object that is written back.
                if (func != null) func.apply(ticket);

                // No extra ticket properties are sent, and the write is never flagged as a
                // re-creation.
                final BranoviaHttpResponse<String> response=client.createOrUpdateTicket(correlationId, ticket, ticketId, null, false);

                // Any code other than 200 fails; 401 gets its own message, and every other code is
                // put into a generic message.
                if (response.getStatusCode() != HttpStatus.OK.value())
                {
                    if (response.getStatusCode()==HttpStatus.UNAUTHORIZED.value())
                        throw new BranoviaException(Messages.message("symphony_summitai_unauthorized_on_update"));
                    else
                        throw new BranoviaException(Messages.message("symphony_summitai_unexpected_code", Integer.toString(response.getStatusCode())));
                }

                /* Read and parse response */
                SymphonySummitGenericResponse symphonySummitResponse=client.validateAndParseResponse(response,"Cannot change ticket's status in '"+readName()+"'. "+"TicketId="+ticketId+"new status="+newStatus, SymphonySummitGenericResponse.class);

                final String message=symphonySummitResponse.getMessage();

                // Stricter than handleCreateOrUpdateTicket: the text after the update prefix must
                // equal ticketId exactly. For ticketId "CR7", the message must be the prefix
                // followed by "CR7"; any other suffix is reported as a failure.
                if (message==null || !message.startsWith(UPDATE_TICKET_RESPONSE) || !message.substring(UPDATE_TICKET_RESPONSE.length()).equals(ticketId))
                {
                    throw new BranoviaException(readName()+": Cannot extract newly created ticket ID");
                }
                else
                    return true;
            }
        }
        catch (IOException | BranoviaException e)
        {
            logger.warn("Failed to set ticket status to "+newStatus+",correlation ID "+correlationId, e);
            return false;
        }

        // Reached when the ticket is not found, or when it already has the requested status.
        logger.warn("Failed to set ticket status to "+newStatus+",correlation ID "+correlationId+". The ticket could not be found");
        return false;
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(readOnly = true)
    public boolean cancelTicket(String correlationId, String ticketId, Map<String, Object> params)
    {
        // Uses the first entry of the configured cancelled-status list as the status to write; the
        // other entries only matter in readStatus.
        final boolean res=changeTicketStatus(correlationId, ticketId, config.getTicketStatusCancelled().get(0), createCancellationReasonFunc());
        logger.info(readName()+" Cancelling ticket with ID="+ticketId+" for correlationID="+correlationId+" finished with "+(res? "success" : "failure"));
        return res;
    }

    private Function<SymphonySummitTicket, Void> createCancellationReasonFunc()
    {
        // Sets only the reason field; the status itself is set by changeTicketStatus before this
        // runs.
        return symphonySummitTicket -> {
            symphonySummitTicket.setCancellationReason(CANCELLATION_REASON);
            return null;
        };
    }

    private Function<SymphonySummitTicket, Void> createClosingTicketFunc()
    {
        // Reads config at apply time, so the closure values are those loaded by the latest
        // setup().
        return symphonySummitTicket -> {
            symphonySummitTicket.setClosureCategoryId(config.getClosureCategoryId());
            symphonySummitTicket.setClosureCategoryName(config.getClosureCategoryName());
            symphonySummitTicket.setClosureCode(config.getClosureCode());
            return null;
        };
    }

    /**
     * A separate interface is needed because java.util.function.Function cannot throw the checked
     * BranoviaException.
     */
    @FunctionalInterface
    private interface CreateUpdateHandler<T,R>
    {
        R apply(T input) throws BranoviaException;
    }

    /**
     * Sends a create request (ticketID null) or an update request and returns the ticket ID taken
     * from the reply message. Only a connect timeout is retried, for at most 3 attempts in all.
     * Any other IOException, and every other BranoviaException (a non-200 code or an unexpected
     * message), ends the call at once.
     */
    private String handleCreateOrUpdateTicket(CreateUpdateHandler<Void, BranoviaHttpResponse<String>> func, String ticketID) throws BranoviaException
    {
        // Counts attempts, not extra retries. Each timeout takes one away: 3, then 2, 1 and 0
        // after the third timeout, which ends the loop.
        int retriesLeft=3;
        String systemID=null;
        final boolean create;
        final String action;

        // A null ticketID selects creation; any other value, even an empty string, selects update.
        if (ticketID == null)
        {
            create=true;
            action="create";
        }
        else
        {
            create = false;
            action="update";
        }

        do
        {
            try
            {
                // The handler ignores its input, so null is passed.
                final BranoviaHttpResponse<String> response=func.apply(null);

                // The status code is checked before parsing. Neither a 401 nor any other non-200
                // code has a timeout cause, so both leave the method at once.
                if (response.getStatusCode() != HttpStatus.OK.value())
                {
                    if (response.getStatusCode()==HttpStatus.UNAUTHORIZED.value())
                        throw new BranoviaException(Messages.message(
                                create ? "symphony_summitai_unauthorized_on_creation" : "symphony_summitai_unauthorized_on_update"));
                    else
                        throw new BranoviaException(Messages.message("symphony_summitai_unexpected_code", Integer.toString(response.getStatusCode())));
                }

                /* Read and parse response */
                SymphonySummitGenericResponse symphonySummitResponse=client.validateAndParseResponse(response,"Cannot "+action+" ticket in '"+readName()+"'", SymphonySummitGenericResponse.class);

                // The ID is taken by cutting the prefix off the message. For a reply of the create
                // prefix followed by "CR-42", systemID becomes "CR-42". A reply that is exactly
                // the prefix gives an empty, non-null ID, which still ends the loop.
                final String message=symphonySummitResponse.getMessage();

                if (create)
                {
                    if (message==null || !message.startsWith(CREATE_TICKET_RESPONSE))
                    {
                        throw new BranoviaException(readName() + ": Cannot extract newly created ticket ID");
                    }
                    else
                        systemID = message.substring(CREATE_TICKET_RESPONSE.length());
                }
                else
                {
                    // For updates, the suffix is returned as it is and is not compared with
                    // ticketID.
                    if (message==null || !message.startsWith(UPDATE_TICKET_RESPONSE))
                    {
                        throw new BranoviaException(readName() + ": Cannot extract newly created ticket ID");
                    }
                    else
                        systemID = message.substring(UPDATE_TICKET_RESPONSE.length());
                }
            }
            catch (BranoviaException e)
            {
                // func wraps its IOException, so a connect timeout arrives here as the cause.
                if (!(e.getCause() instanceof ConnectTimeoutException)) throw e;
                // Counted the same way as a direct timeout below; any other BranoviaException was
                // rethrown just above.
                retriesLeft--;
                logger.warn("Failed to "+action+" a ticket in '"+readName()+"' due to a connection timeout.  "+retriesLeft+" retries left.");
            }
            catch (ConnectTimeoutException e)
            {
                // Handles a timeout raised directly in the try block rather than wrapped by the
                // handler.
                retriesLeft--;
                logger.warn("Failed to "+action+" a ticket in '"+readName()+"' due to a connection timeout.  "+retriesLeft+" retries left.");
            }
            catch (IOException e)
            {
                // Every IOException that is not a timeout ends the call, and the caller sees only
                // the localized network-problem message.
                logger.error("Cannot "+action+" a ticket in '"+readName()+"' due to "+e.getMessage());
                throw new BranoviaException(Messages.message(
                        create ? "symphony_summitai_network_problems_when_creating_ticket" : "symphony_summitai_network_problems_when_updating_ticket"));
            }
        }
        while (systemID==null && retriesLeft>0);

        // After the loop, a null ID can only mean that all three attempts timed out.
        if (systemID==null && retriesLeft==0)
            throw new BranoviaException(Messages.message(
                    create ? "symphony_summitai_connection_timeout_when_creating_ticket" : "symphony_summitai_connection_timeout_when_updating_ticket"));


        // Reached only with a non-null ID, whether it came from the create path or the update
        // path.
        logger.info("Ticket "+action+" was finalized "+systemID+" in '"+readName()+"', ticketID="+systemID);
        return systemID;
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(readOnly = true)
    public boolean setTicketStatus(String correlationId, String ticketId, ExternalTicketStatus.Status status) throws BranoviaException
    {
        // Unlike close and cancel, this method throws for a null or unsupported status. Failures
        // of the status change itself are still returned as false.
        if (status == null)
            throw new BranoviaException("New status cannot be null");

        String newStatus=null;
        Function<SymphonySummitTicket, Void> func=null;

        switch (status)
        {
            case APPROVED:
                // Each list-backed status writes the first entry of its configured list. CANCELLED
                // and DONE also attach the same extra-field functions that cancelTicket and
                // closeTicket use.
                newStatus=config.getTicketStatusApproved().get(0);
                break;

            case REJECTED:
                newStatus=config.getTicketStatusRejected().get(0);
                break;

            case PENDING:
                newStatus=config.getTicketStatusPending().get(0);
                break;

            case CANCELLED:
                newStatus=config.getTicketStatusCancelled().get(0);
                func=createCancellationReasonFunc();
                break;

            case DONE:
                newStatus=config.getTicketStatusClosed();
                func=createClosingTicketFunc();
                break;

            // These values describe lookup outcomes rather than states a ticket can be put into,
            // so they are rejected before any remote call.
            case FAILED:
            case NOT_FOUND:
            case UNKNOWN:
                throw new BranoviaException("Unsupported status to set: "+status);

            default:
                break;
        }

        return changeTicketStatus(correlationId, ticketId, newStatus, func);
    }

    @Override
    @PreAuthorize("hasAuthority('MANAGE_SETTINGS')")
    @Transactional(readOnly = true)
    public SymphonySummitTicket getTicket(String ticketId) throws IOException, BranoviaException
    {
        // The lookup may return several tickets, so the result is filtered below rather than taken
        // as the first element.
        final SymphonySummitTicketResponse response=client.getTicket(ticketId);

        final SymphonySummitTicket[] tickets=response.getTickets();

        if (tickets != null)
        {
            // Pick the ticket whose ID matches exactly
            for (SymphonySummitTicket ticket : tickets)
            {
                // Exact, case-sensitive match on the change request ID. Null is returned when the
                // reply has no ticket array or no matching ticket.
                if (ticketId.equals(ticket.getChangeRequestId())) return ticket;
            }
        }

        return null;
    }
}
