package de.torrono.radius.konditionspflege.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Data;

/**
 * This class contains the settings of the job
 */
@Data
@Component
@ConfigurationProperties(prefix = "job")
public class JobProperties {

    /**
     * Text; a non-numeric id such as abc is recorded as job number 0.
     */
    private String id;
    private String name;
}
