package de.torrono.radius.konditionspflege.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Data;

/**
 * This class contains the settings of the FTP-Server the CSV-file is downloaded from
 */
@Data
@Component
@ConfigurationProperties(prefix = "ftp")
public class FtpProperties {

    private boolean enabled;
    private String host;
    /**
     * An Integer, so a port left unset stays null rather than 0.
     */
    private Integer port;
    private String username;
    private String password;
    private String path;
}
