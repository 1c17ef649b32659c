/*
 * Runs the program with downloading switched on, against servers started inside the test on
 * loopback ports. The SFTP test checks that the file is fetched, kept at the given CSV location
 * and imported. The FTP test serves the same file over plain FTP, so the program's SFTP attempt
 * has to fail before FTP is tried. The last test points at a port where nothing listens and
 * expects an error entry and no price rows. All tests log in with the user and password that
 * ftpSettings passes as arguments.
 */
package de.torrono.radius.konditionspflege.csv;

import static de.torrono.radius.konditionspflege.ExampleRun.JDBC;
import static org.assertj.core.api.Assertions.assertThat;

import de.torrono.radius.konditionspflege.ExampleRun;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvDownloaderTest {

    /**
     * Receives the program's output files and the SSH host key.
     */
    @TempDir
    Path dir;
    /**
     * Serves as the root directory of both servers.
     */
    @TempDir
    Path serverHome;

    @BeforeEach
    void loadExample() throws Exception {
        ExampleRun.loadExample();
        // Places the example file where the remote path /preise.csv resolves on either server.
        Files.copy(Path.of("example/preise.csv"), serverHome.resolve("preise.csv"));
    }

    @Test
    void downloadBySftpKeepsACopyAndImports() throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which getPort returns once the server has
        // started.
        server.setPort(0);
        // The host key is generated into dir, which is removed after the test.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
        // Accepts only the credentials that ftpSettings passes to the program.
        server.setPasswordAuthenticator((username, password, session) -> "radius".equals(username) && "geheim".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Makes serverHome the root of the SFTP view, so /preise.csv is the copied file.
        server.setFileSystemFactory(new VirtualFileSystemFactory(serverHome));
        server.start();
        try {
            // ftpSettings ends with a space, so the appended CSV location stays a separate
            // argument after split. That location is where the downloaded copy is saved.
            ExampleRun.run(dir, ftpSettings(server.getPort()).concat("--price-csv-location=" + dir.resolve("kopie.csv")).split(" "));
        }
        finally {
            // Stopping in finally keeps the server from running on if the run throws.
            server.stop();
        }

        // The saved copy must match the served file exactly.
        assertThat(dir.resolve("kopie.csv")).hasSameTextualContentAs(Path.of("example/preise.csv"));
        assertThat(JDBC.queryForList("SELECT MATNR FROM PS_KOND_PREIS ORDER BY MATNR", String.class)).containsExactly("1001", "1002", "1003");
        assertThat(ExampleRun.lastExecution()).containsEntry("FEHLER", 0);
    }

    @Test
    void downloadFallsBackToFtp() throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 picks a free port, which getListener("default").getPort() returns after the
        // server starts.
        listenerFactory.setPort(0);
        // the SFTP try waits for an SSH greeting until the server drops the idle connection
        listenerFactory.setIdleTimeout(2);
        serverFactory.addListener("default", listenerFactory.createListener());
        // The user's home is serverHome, so /preise.csv resolves to the copied example file.
        BaseUser user = new BaseUser();
        user.setName("radius");
        user.setPassword("geheim");
        user.setHomeDirectory(serverHome.toString());
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        // Saving the user into the server's user manager lets the program log in with the
        // credentials from ftpSettings.
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            // No CSV location argument is passed, so the configured location is used.
            ExampleRun.run(dir, ftpSettings(serverFactory.getListener("default").getPort()).split(" "));
        }
        finally {
            // Stopping in finally keeps the server from running on if the run throws.
            server.stop();
        }

        assertThat(JDBC.queryForList("SELECT MATNR FROM PS_KOND_PREIS ORDER BY MATNR", String.class)).containsExactly("1001", "1002", "1003");
        assertThat(ExampleRun.lastExecution()).containsEntry("FEHLER", 0);
    }

    @Test
    void noServerIsRecordedAsError() throws Exception {
        int port;
        // Opening and at once closing a socket on port 0 yields a port where nothing listens when
        // the program connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        ExampleRun.run(dir, ftpSettings(port).split(" "));

        // Both download attempts fail, and the run is recorded as an error.
        assertThat(ExampleRun.lastExecution()).containsEntry("FEHLER", 1)
                .containsEntry("TEXT", "CSV-Downloadpfad konnte nicht aufgelöst werden");
        // No import happened after the failed download.
        assertThat(JDBC.queryForObject("SELECT COUNT(*) FROM PS_KOND_PREIS", Integer.class)).isZero();
    }

    private static String ftpSettings(int port) {
        // The trailing space lets callers append one more argument and still split on single
        // spaces.
        return "--ftp.enabled=true --ftp.host=127.0.0.1 --ftp.port=%d --ftp.username=radius --ftp.password=geheim --ftp.path=/preise.csv "
                .formatted(port);
    }
}
