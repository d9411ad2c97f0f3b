/*
 * Resolves computer name/IP pairs to a comma-separated string of sys ids. It fetches records by
 * name only, then keeps each fetched record that the caller's selector pairs with at least one
 * input pair.
 */
package com.branovia.management.servicenow.services;

import com.branovia.management.externaltickets.services.ItsmCiMapper;
import com.branovia.management.externaltickets.services.NameIp;
import com.branovia.management.externaltickets.services.NameIpSysId;

import java.io.IOException;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ServiceNowCiMapper implements ItsmCiMapper {

  private final ServiceNowService serviceNowService;

  @Autowired
  @Lazy
  public ServiceNowCiMapper(ServiceNowService serviceNowService) {
    this.serviceNowService = serviceNowService;
  }

  @Override
  public String mapNamesToSysId(Set<NameIp> computerNameIpList, BiPredicate<NameIpSysId, NameIp> selector) throws IOException {
    // IPs play no part in the lookup; the selector alone can use them. If nothing matches, the
    // result is an empty string.
    return serviceNowService.readCiByNames(
        computerNameIpList.stream().map(NameIp::getName).collect(Collectors.toSet()))
        .stream()
        .filter(nameAndIpList -> match(nameAndIpList, computerNameIpList, selector))
        .map(NameIpSysId::getId)
        .collect(Collectors.joining(","));
  }

  /**
   * True as soon as any input pair passes the selector.
   */
  private boolean match(NameIpSysId persisted, Set<NameIp> selected, BiPredicate<NameIpSysId, NameIp> selector) {
    return selected.stream().anyMatch(selectedCi -> selector.test(persisted, selectedCi));
  }
}
