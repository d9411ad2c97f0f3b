/*
 * Contract for reading and replacing the current key, plus a separate constant key.
 */
package com.branovia.management.securestrings.services;

public interface ApplicationKeyDaoRepository {
    public String getKey();
    public String getConstantKey();
    public void setKey(String key);
}
