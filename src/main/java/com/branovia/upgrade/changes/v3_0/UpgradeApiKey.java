package com.branovia.upgrade.changes.v3_0;

import com.branovia.upgrade.changes.common.UpgradeParent;
import com.branovia.utils.crypto.Obfuscator;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.bind.DatatypeConverter;

import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

public class UpgradeApiKey extends UpgradeParent {

    private static final String SELECT_USERS_WITH_API_KEYS = "select * from appuser where api_access_key is not null";
    private static final String UPDATE_USER_API_KEY = "update appuser set api_access_key = ? where id = ?";

    /**
     * Also handed to the key store, so its notes about file permissions appear in the same
     * confirmation message.
     */
    private final StringBuilder REPORT = new StringBuilder("Users API key upgrade:\n");

    private Obfuscator obfuscator;
    private ApplicationKeyDaoFor3_0Upgrade keyDao;

    @Override
    protected void doUpgrade() throws CustomChangeException {
        keyDao = new ApplicationKeyDaoFor3_0Upgrade(REPORT);
        obfuscator = new Obfuscator(getObfuscatorKey());
        Connection connection = getConnection();
        try (Statement selectStatement = connection.createStatement()
             ; ResultSet usersWithApiKeys = selectStatement.executeQuery(SELECT_USERS_WITH_API_KEYS)
             ; PreparedStatement updateApiKeyStatement = connection.prepareStatement(UPDATE_USER_API_KEY)) {
            while (usersWithApiKeys.next()) {
                UserWithApiKey user = resolveUser(usersWithApiKeys);
                // The select already excludes null keys, and an empty key is written back
                // unchanged.
                updateApiKeyStatement.setString(1, encrypt(user.getApiKey()));
                updateApiKeyStatement.setLong(2, user.getId());
                updateApiKeyStatement.executeUpdate();
                REPORT.append("Upgrading user ")
                        .append(user.getUserName())
                        .append(" API key")
                        .append("\n");
            }
            connection.commit();
        } catch (SQLException ex) {
            rollback();
            throw new CustomChangeException("Upgrade failed", ex);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return REPORT.toString();
    }

    private UserWithApiKey resolveUser(ResultSet resultSet) throws SQLException {
        return new UserWithApiKey()
                .setId(resultSet.getLong("id"))
                .setUserName(resultSet.getString("username"))
                .setApiKey(resultSet.getString("api_access_key"));
    }

    // Non-empty keys are obfuscated and marked with the "E:" prefix.
    private String encrypt(String string) {
        String encrypted = string;
        if (StringUtils.isNotEmpty(string)) {
            encrypted = "E:" + obfuscator.obfuscate(string);
        }
        return encrypted;
    }

    private String getObfuscatorKey() {
        String key = keyDao.getKey();
        if (key == null) {
            byte[] keyBytes = new byte[16];
            new SecureRandom().nextBytes(keyBytes);
            key = DatatypeConverter.printBase64Binary(keyBytes);
            keyDao.setKey(key);
        }
        return key;
    }
}
