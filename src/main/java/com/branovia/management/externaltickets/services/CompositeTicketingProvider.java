package com.branovia.management.externaltickets.services;

import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.entities.TicketingProviderConfigurations;
import com.branovia.management.externaltickets.exceptions.TicketImportStateError;
import com.branovia.model.shared.exceptions.BranoviaException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Simple facade to multiple actual ticket providers. All services, when they need information about
 * 3rd party ITSM products, communicate with this bean. However internally it relies on actual implementations it
 * aggregates.
 *
 * Its main feature is to decide on behalf of a service which of the actual providers should be used for each service
 * call. Internally, if some provider is enabled it will become the selected provider. Otherwise the first provider
 * will be used.
 *
 * Sub classes of TicketingProvider are used by this class to decide on the selected provider.
 * By default they are auto-injected upon creation of this class.
 */
@Component("CompositeTicketingProvider")
public final class CompositeTicketingProvider implements TicketingProvider {
  private static final Logger logger = LoggerFactory.getLogger(CompositeTicketingProvider.class);

  /**
   * All ticketing providers, injected by Spring
   */
  @Autowired
  private List<TicketingProviderService> allProviders;

  /**
   * The selected provider that will be used
   */
  private TicketingProvider selectedProvider;

  /**
   * Every operation is delegated to the selected provider, which is chosen on the first call.
   */
  @Override
  public void setup() throws BranoviaException {
    get().setup();
  }

  @Override
  public String createTicket(String correlationId, String description, String shortDescription,
                             Map<String, Object> ticketProperties, boolean forRP, String templateId) throws BranoviaException, TicketImportStateError {
    return get().createTicket(correlationId, description, shortDescription, ticketProperties, forRP, templateId);
  }

  @Override
  public String reopenTicket(String correlationId, String description, String shortDescription,
                             Map<String, Object> ticketProperties, boolean forRP, String ticketId) throws IOException, BranoviaException, TicketImportStateError {
    return get().reopenTicket(correlationId, description, shortDescription, ticketProperties, forRP, ticketId);
  }

  @Override
  public String updateTicket(String correlationId, String description, String shortDescription,
                             Map<String, Object> ticketProperties, boolean prependDesc, boolean forRP, String ticketId)
      throws IOException, BranoviaException, TicketImportStateError {
    return get().updateTicket(correlationId, description, shortDescription, ticketProperties, prependDesc, forRP, ticketId);
  }

  @Override
  public TicketingProviderConfigurations readConfigurations() {
    return get().readConfigurations();
  }

  @Override
  public ExternalTicketStatus readStatus(String correlationId, String ticketId) throws IOException, BranoviaException {
    return get().readStatus(correlationId, ticketId);
  }

  @Override
  public String readName() {
    return get().readName();
  }

  @Override
  public boolean closeTicket(String correlationId, String ticketId, Map<String, Object> params) {
    return get().closeTicket(correlationId, ticketId, params);
  }

  @Override
  public boolean cancelTicket(String correlationId, String ticketId, Map<String, Object> params) {
    return get().cancelTicket(correlationId, ticketId, params);
  }

  /**
   * The provider is selected once and then kept, so later configuration changes do not switch
   * providers. The lock makes concurrent first calls select only once.
   */
  private TicketingProvider get() {
    synchronized (this) {
      if (selectedProvider == null) {
        populateSelectedProvider();
      }
    }
    return selectedProvider;
  }

  @Override
  public boolean supportCreateTicketTemplate() {
    return get() == null ? false : selectedProvider.supportCreateTicketTemplate();
  }

  @Override
  public void addCiListToTicket(String ticketId, String ciSysIds) throws IOException {
    if (get() != null) {
      selectedProvider.addCiListToTicket(ticketId, ciSysIds);
    }
  }

  @Override
  public ItsmCiMapper getItsmCiMapper() {
    return get() == null ? null : selectedProvider.getItsmCiMapper();
  }

  @Override
  public String convertTemplateNameToSysId(String name) {
    return get() == null ? null : selectedProvider.convertTemplateNameToSysId(name);
  }

  @Override
  public void updateState(String ticketId) throws IOException {
    if (get() != null) {
      selectedProvider.updateState(ticketId);
    }
  }

  private void populateSelectedProvider() {
    // List order decides. The first provider enabled for tickets or for remediation plans wins,
    // and its configuration is read once per candidate.
    for (TicketingProvider candidate : allProviders) {
      TicketingProviderConfigurations candidateConfig = candidate.readConfigurations();

      boolean enabled = candidateConfig.isEnabled();
      boolean pgEnabled = candidateConfig.isRemediationPlanEnabled();

      if (enabled || pgEnabled) {
        logger.info("Selected ticketing provider is: " + candidate.readName());
        selectedProvider = candidate;
        return;
      }
    }

    // If no provider is enabled, the first provider is used anyway. With an empty provider list
    // this throws IndexOutOfBoundsException.
    selectedProvider = allProviders.get(0);
    logger.info("All ticketing providers are disabled, arbitrarily using " + selectedProvider.readName());
  }
}
