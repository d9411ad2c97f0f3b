package com.branovia.es.vlink.remote;

import com.branovia.es.vlink.CifsExceptionTranslator;

import java.io.IOException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbTransportDisconnectService;

public class NetworkRemoteConnectionValidator {

    private SmbTransportDisconnectService disconnectService = new SmbTransportDisconnectService();
    private NtlmPasswordAuthentication authentication;

    public NetworkRemoteConnectionValidator(NtlmPasswordAuthentication authentication) {
        this.authentication = authentication;
    }

    public void validateConnection(String destination) {
        try {
            SmbFile smbFile = new SmbFile("smb://" + destination, authentication);
            smbFile.connect();
        } catch (IOException e) {
            // The translator returns the exception rather than throwing it, so this line throws
            // it.
            throw CifsExceptionTranslator.translateExceptionNoThrow(e);
        } finally {
            disconnectService.disconnect(destination);
        }
    }
}
