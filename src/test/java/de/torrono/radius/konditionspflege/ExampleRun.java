package de.torrono.radius.konditionspflege;

import de.torrono.radius.konditionspflege.config.GDIStringEncryptor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Runs the program as its users do, with konditionspflege.yml, against the database it names
 */
public final class ExampleRun {

    /**
     * Built once when the class loads and shared by all tests; an unreadable konditionspflege.yml
     * fails class initialization.
     */
    public static final JdbcTemplate JDBC = new JdbcTemplate(dataSource());

    /** Empties the four tables and loads the articles and conditions of the example */
    public static void loadExample() {
        // ScriptUtils works on a Connection, hence the callback; the script path is relative to
        // the working directory.
        JDBC.execute((ConnectionCallback<Object>) connection -> {
            ScriptUtils.executeSqlScript(connection, new FileSystemResource("example/example.sql"));
            return null;
        });
    }

    /** Starts the program; its files are written to dir as run-KEK and run-KEK2 */
    public static void run(Path dir, String... args) {
        // The uuid gives the output prefix, so both files land in dir; the caller's arguments
        // follow these two.
        List<String> arguments = new ArrayList<>(List.of("--uuid=" + dir.resolve("run"), "--logging.file.path=target/log"));
        arguments.addAll(List.of(args));
        KonditionspflegeApplication.main(arguments.toArray(String[]::new));
    }

    /** The newest row of PS_KOND_EXEC_HISTORIE */
    public static Map<String, Object> lastExecution() {
        // queryForMap throws when the table has no row, so call this only after a run.
        return JDBC.queryForMap("SELECT FIRST 1 JOB_NR, JOB_NAME, FEHLER, TEXT FROM PS_KOND_EXEC_HISTORIE ORDER BY ID DESC");
    }

    private static DriverManagerDataSource dataSource() {
        YamlPropertiesFactoryBean yaml = new YamlPropertiesFactoryBean();
        yaml.setResources(new FileSystemResource("konditionspflege.yml"));
        Properties settings = yaml.getObject();
        // Strips an ENC(...) wrapper, so ENC(xyz) becomes xyz; a value without it goes to decrypt
        // unchanged.
        String password = settings.getProperty("spring.datasource.password").replaceAll("^ENC\\((.*)\\)$", "$1");
        return new DriverManagerDataSource(settings.getProperty("spring.datasource.url"),
                settings.getProperty("spring.datasource.username"), new GDIStringEncryptor().decrypt(password));
    }

    private ExampleRun() {/* not used */}
}
