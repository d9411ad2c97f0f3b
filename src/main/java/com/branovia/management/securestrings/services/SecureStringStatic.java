/*
 * Gives static access to a SecureStringService for code that cannot have it injected. Spring calls
 * setApplicationContext when it creates this component; that looks up the service bean and keeps
 * it in a static field shared by every caller. Until then, read falls back to the raw content and
 * secure fails.
 */
package com.branovia.management.securestrings.services;

import com.branovia.management.securestrings.entities.SecureString;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SecureStringStatic implements ApplicationContextAware {

    /**
     * Null until Spring or a direct setInstance call sets it; the last call replaces any earlier
     * service.
     */
    private static SecureStringService service;

    public static String read(SecureString secureStringObject) {
        // With no service set, returns the stored content unchanged, and a null argument throws
        // NullPointerException.
        return service == null ? secureStringObject.getEncryptedContent() : service.read(secureStringObject);
    }

    public static SecureString secure(String plainText) {
        // No fallback here: calling this before a service is set throws NullPointerException.
        return service.secure(plainText);
    }

    public static void setInstance(SecureStringService securestringService) throws BeansException {
        service = securestringService;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setInstance(applicationContext.getBean(SecureStringService.class));
    }
}
