/*
 * Stand-in for GDICryptUtils of the maker's library de.torrono.core, which no registry serves.
 * It really encrypts and decrypts, with jasypt's AES-256 text encryptor and the password held here.
 */
package de.torrono.core.crypt;

import org.jasypt.util.text.AES256TextEncryptor;

public final class GDICryptUtils {

    private static final String PASSWORD = "Konditionspflege-Stand-in";

    public static String encrypt(String message) throws Exception {
        return encryptor().encrypt(message);
    }

    public static String decrypt(String encryptedMessage) throws Exception {
        return encryptor().decrypt(encryptedMessage);
    }

    private static AES256TextEncryptor encryptor() {
        AES256TextEncryptor encryptor = new AES256TextEncryptor();
        encryptor.setPassword(PASSWORD);
        return encryptor;
    }

    private GDICryptUtils() {/* not used */}
}
