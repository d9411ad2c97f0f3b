/*
 * Declares Credentials operations: create, update, list all or only public ones, find personal or
 * public ones by name, delete one or all of a client's personal ones, and add keys.
 */
package com.branovia.management.credentials.services;

import com.branovia.management.credentials.entities.KeyInfo;
import com.branovia.model.Credentials;

import java.util.List;

public interface CredentialsService{
    /**
     * The result is a KeyInfo giving validity, encryption and a snapshot.
     */
    KeyInfo addKey(Long credentialsId, String keyLabel, String content);
    Credentials create(Credentials credentials);
    void update(Credentials credentials);
    List<Credentials> read();
    List<Credentials> readPublic();
    Credentials readPersonalByName(String credentialsName);
    Credentials readPublicByName(String credentialsName);
    void deleteAllPersonal(long clientId);
    void delete(long id);
}
