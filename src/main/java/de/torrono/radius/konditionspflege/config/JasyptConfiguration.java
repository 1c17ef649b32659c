package de.torrono.radius.konditionspflege.config;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This class contains the configuration for JASYPT
 */
@Configuration
public class JasyptConfiguration {

    /**
     * Creates and returns a {@link GDIStringEncryptor}
     * @return {@link GDIStringEncryptor}
     */
    @Bean(name = "encryptorBean")
    public StringEncryptor stringEncryptor() {
        // Registered under the name encryptorBean. GDIStringEncryptor holds no per-instance state.
        return new GDIStringEncryptor();
    }
}
