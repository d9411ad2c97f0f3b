/*
 * Maps exceptions from vim25 guest operations onto the application's exception types.
 * translateException never returns normally: every path throws, and the first matching branch
 * wins, so the order of the checks decides the result. A type matches if the exception is an
 * instance of the given class. It also matches if the exception is a SOAPFaultException whose
 * fault detail has a direct child element named after the class, with any "Msg" suffix removed.
 */
package com.branovia.es.driver.vsphere;

import com.branovia.es.exceptions.CommandFailedUntranslatedException;
import com.branovia.es.exceptions.DirMissingException;
import com.branovia.es.exceptions.DriverBadCredentialsVSphereGuestMachineException;
import com.branovia.es.exceptions.GuestOperationsNotAvailableException;
import com.branovia.es.exceptions.ProtocolAccessSetupLogicaUntranslatedException;
import com.branovia.es.exceptions.ProtocolAccessSetupNetworkingException;
import com.branovia.es.exceptions.RecoverableCommunicationGeneralException;
import com.branovia.utils.LocalizedMessageData;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileNotFound;
import com.vmware.vim25.GuestOperationsFault;
import com.vmware.vim25.GuestOperationsUnavailable;
import com.vmware.vim25.GuestPermissionDenied;
import com.vmware.vim25.InvalidGuestLogin;
import com.vmware.vim25.InvalidLocale;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;

import javax.xml.soap.Detail;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.NodeList;

public class Vim25ExceptionTranslator {


    /**
     * FileNotFound is checked before everything else, so it becomes DirMissingException even when
     * a broader branch below would also match. Anything left unmatched ends in the final
     * untranslated branch.
     */
    static void translateException(Exception e) throws IOException {

        if(isFileNotFound(e)){
            throw new DirMissingException(e);
        }
        // IllegalArgumentException and SocketTimeoutException are tested with instanceof alone and
        // are treated as recoverable, just like RuntimeFault and InvalidLocale faults.
        if (isFaultTypeIn(e, RuntimeFault.class, InvalidLocale.class) || e instanceof IllegalArgumentException || e instanceof SocketTimeoutException) {
            throw new RecoverableCommunicationGeneralException(e);
        } else if (isFaultTypeIn(e, InvalidProperty.class, InvalidState.class, TaskInProgress.class, InvalidLogin.class)) {
            throw new ProtocolAccessSetupLogicaUntranslatedException(e);
        } else if (isFaultType(e, InvalidGuestLogin.class)) {
            throw new DriverBadCredentialsVSphereGuestMachineException();
        } else if (isFaultType(e, GuestOperationsUnavailable.class)) {
            throw new GuestOperationsNotAvailableException();
        } else if (isFaultTypeIn(e, FileFault.class, GuestPermissionDenied.class)) {
            // File faults and denied guest permissions carry a localized "permission denied"
            // message keyed "guest_operations_permission_denied".
            throw new CommandFailedUntranslatedException(e, new LocalizedMessageData("guest_operations_permission_denied", "The authentication is insufficient to perform the operation").getMessage());
        } else if (isFaultTypeIn(e, GuestOperationsFault.class)) {
            // Other guest-operation faults are passed on without a message.
            throw new CommandFailedUntranslatedException(e, null);
        } else if (isFaultTypeIn(e, WebServiceException.class, IOException.class, RemoteException.class)) {
            // Transport-level failures are normally recoverable. Only an exact, case-sensitive
            // match on this agent text is reported as a networking setup problem, with an empty
            // first argument.
            if ("The guest operations agent could not be contacted.".equals(e.getMessage()))
                throw new ProtocolAccessSetupNetworkingException(e, "", e.getMessage());
            else
                throw new RecoverableCommunicationGeneralException(e);
        } else {
            // Any other exception falls back to an untranslated command failure with no message.
            throw new CommandFailedUntranslatedException(e, null);
        }
    }

    static boolean isFileNotFound(Exception e) {
        return isFaultType(e, FileNotFound.class);
    }

    @SafeVarargs
    private static boolean isFaultTypeIn(Exception e, Class<? extends Exception>... candidateTypes) {
        for (Class<? extends Exception> candidateType : candidateTypes) {
            if (isFaultType(e, candidateType)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFaultType(Exception e, Class<? extends Exception> vsphereException) {
		// A direct Java instance match skips the SOAP detail scan entirely.
		if(vsphereException.isInstance(e)){
			return true;
		}

        // Falls back to matching by element name. For example, InvalidGuestLogin is searched as
        // "InvalidGuestLogin", and a class named "InvalidLoginMsg" is searched as "InvalidLogin".
        String faultName = getFaultName(vsphereException);
        return isFaultType(e, faultName);
    }

    public static boolean isFaultType(Throwable e, String faultName) {
        // Only SOAP faults can carry the detail elements, so any other throwable is never a match.
        if (!(e instanceof SOAPFaultException))
            return false;

        Detail detail = ((SOAPFaultException) e).getFault().getDetail();
        if (detail == null)
            return false;
        // Only the direct children of the detail are compared, by exact node name; nested elements
        // are not searched.
        NodeList childNodes = detail.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            if (childNodes.item(i).getNodeName().equals(faultName)) {
                return true;
            }
        }

        return false;

    }

    // Strips the "Msg" suffix of the vim25 wrapper class to get the SOAP fault element name
    private static String getFaultName(Class<? extends Exception> vsphereException) {
        String name = vsphereException.getSimpleName();
        String suffix = "Msg";

        // Names without the suffix are returned unchanged; for example, "GuestOperationsFaultMsg"
        // becomes "GuestOperationsFault".
        if (name.endsWith(suffix)) {
            name = name.substring(0, (name.length() - suffix.length()));
        }

        return name;
    }
}
