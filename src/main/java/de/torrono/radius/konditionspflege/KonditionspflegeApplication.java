/*
 * Starts the Spring Boot application with two default arguments derived from the directory holding
 * the application: an additional config file konditionspflege.yml there and a log subfolder for
 * log files. Each default is appended only when no given argument contains that option's prefix,
 * so explicit command-line values win.
 */
package de.torrono.radius.konditionspflege;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.system.ApplicationHome;

@SpringBootApplication
public class KonditionspflegeApplication {
    private static final String SPRING_CONFIG_LOCATION_PROPERTY = "--spring.config.additional-location=";
    private static final String LOGGING_PATH_PROPERTY = "--logging.file.path=";

    public static void main(String[] args) {

        ApplicationHome home = new ApplicationHome(KonditionspflegeApplication.class);
        Path applicationHomeDirectory = Paths.get(home.getDir().getAbsolutePath().replace("\\", "/"));

        Path loggingPath = applicationHomeDirectory.resolve("log");
        String loggingPathArgument = LOGGING_PATH_PROPERTY + loggingPath.toString().replace("\\", "/");

        Path configFilePath = applicationHomeDirectory.resolve("konditionspflege.yml");
        String configFileLocationArgument = SPRING_CONFIG_LOCATION_PROPERTY  + "file:///"
                + configFilePath.toString().replace("\\", "/");

        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
        // take the added arguments.
        List<String> argumentList = new ArrayList<String>(Arrays.asList(args));

        if (argumentList.stream().noneMatch(arg -> arg.contains(SPRING_CONFIG_LOCATION_PROPERTY))) {
        	argumentList.add(configFileLocationArgument);
        }
        if (argumentList.stream().noneMatch(arg -> arg.contains(LOGGING_PATH_PROPERTY))) {
        	argumentList.add(loggingPathArgument);
        }

        SpringApplication.run(KonditionspflegeApplication.class, argumentList.toArray(new String[argumentList.size()]));
    }
}
