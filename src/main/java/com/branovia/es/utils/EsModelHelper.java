/*
 * Translates between the platform's endpoint-server model and the ES model. It builds an EsMachine
 * from an EndpointServer plus credentials, derives a MachineId back from an EsMachine, and maps
 * connector-communication values. It rewrites AWS Windows admin credentials into Windows
 * credentials, and it keeps no state between calls.
 */
package com.branovia.es.utils;

import com.branovia.es.EsMachine;
import com.branovia.es.EsMachineId;
import com.branovia.es.EsSystemSettings;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.ConnectorCommunication;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.PushAccountType;

import org.springframework.stereotype.Component;

@Component
public final class EsModelHelper {

    /**
     * When the ES id has no vCenter, the uuid is dropped as well, so the resulting MachineId
     * carries only the core server id.
     */
    public MachineId getMachineId(EsMachine machine) {
        EsMachineId esId = machine.getId();

        return esId.getVCenter() != null
                ? MachineId.create(esId.getUuid(), esId.getVCenter(), esId.getCoreServerId())
                : MachineId.create(null, null, esId.getCoreServerId());
    }

    public EsMachine convert(EndpointServer vm, Credentials credentials) {
        String instanceUuid = vm.getInstanceUuid();
        // A missing discovery source leaves the vCenter name null instead of failing.
        String vCenterName = vm.getDiscoverySource() != null
                ? vm.getDiscoverySource().getName() : null;
        String coreServerId = vm.getCoreServerId();

        EsMachine esMachine = new EsMachine(instanceUuid, vCenterName, coreServerId);
        esMachine.setCredentials(convertCredentials(vm, credentials));
        return esMachine;
    }

    /**
     * Only AWS Windows admin accounts are rewritten. Null or any other account type is returned as
     * the same object that was passed in.
     */
    public Credentials convertCredentials(EndpointServer vm, Credentials credentials) {
        if(credentials != null && PushAccountType.AWS_WINDOWS_ADMIN == credentials.getAccountType())
        {
            return convertAwsWindowsAdminCredentials(vm, credentials);
        }
        return credentials;
    }

    /**
     * Builds a new WINDOWS credential with the account's user name and the VM's own admin
     * password, leaving the input untouched. Other fields are not copied.
     */
    private Credentials convertAwsWindowsAdminCredentials(EndpointServer vm, Credentials credentials) {
        Credentials result = new Credentials();
        result.setAccountType(PushAccountType.WINDOWS);
        result.setUserName(credentials.getUserName());
        result.setPassword(vm.getAwsWindowsAdminPassword());
        return result;
    }

    /**
     * Null, or any constant without a matching case, yields null.
     */
    public EsSystemSettings.ConnectorCommunication convert(ConnectorCommunication cc) {
        if(cc != null) {
            switch (cc) {
                case DISABLED:
                    return EsSystemSettings.ConnectorCommunication.DISABLED;
                case ENABLED:
                    return EsSystemSettings.ConnectorCommunication.ENABLED;
                case FOR_CONNECT_ONLY:
                    return EsSystemSettings.ConnectorCommunication.FOR_CONNECT_ONLY;
                default:
                    break;
            }
        }
        return null;
    }
}
