/*
 * Adapts GDICryptUtils to Jasypt's StringEncryptor interface for property values. Any exception in
 * either direction is logged and turned into a null result.
 */
package de.torrono.radius.konditionspflege.config;

import de.torrono.core.crypt.GDICryptUtils;

import org.jasypt.encryption.StringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a custom encryptor for property-encryption
 */
public class GDIStringEncryptor implements StringEncryptor {

    private static final Logger logger = LoggerFactory.getLogger(GDIStringEncryptor.class);

    @Override
    public String encrypt(String message) {
        try {
            return GDICryptUtils.encrypt(message);
        }
        catch (Exception e) {
            logger.error("property cannot be encrypted", e);
        }
        // The exception is not rethrown, so callers get null instead of an error.
        return null;
    }

    @Override
    public String decrypt(String encryptedMessage) {
        try {
            return GDICryptUtils.decrypt(encryptedMessage);
        }
        catch (Exception e) {
            logger.error("property cannot be decrypted", e);
        }
        return null;
    }
}
