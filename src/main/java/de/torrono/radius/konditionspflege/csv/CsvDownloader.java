/*
 * Downloads one remote file into memory through Commons VFS. The URI is built from FtpProperties
 * with the user name and password URL-encoded. The file is resolved by trying SFTP, then FTPS,
 * then FTP. Content is streamed through a ProgressInputStream whose listener logs changes in the
 * percentage and the final byte count. prevPercentage is an instance field, so it keeps its last
 * value between calls to execute.
 */
package de.torrono.radius.konditionspflege.csv;

import de.torrono.radius.konditionspflege.config.FtpProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is used to download a CSV-file from a FTP-Server
 */
@Component
public class CsvDownloader {

    private static final Logger log = LoggerFactory.getLogger(CsvDownloader.class);
    private final AtomicLong prevPercentage = new AtomicLong(0L);
    /**
     * Logs a percentage only when it differs from the last one logged. On completion it compares
     * transferred and total bytes to choose between the success and the failure message.
     */
    private final ProgressInputStream.ProgressInputStreamListener listener = (percentage, transferredBytes, totalBytes, completed) -> {

        if(prevPercentage.get() != percentage){
            prevPercentage.set(percentage);
            log.info("Processing: {}%", percentage);
        }

        if(completed) {
            if(transferredBytes == totalBytes)
                log.info("File downloaded successfully. {} byte(s) read", totalBytes);
            else
                log.error("File download failed. {}/{} byte(s) read", transferredBytes, totalBytes);
        }
    };

    @Autowired
    private FtpProperties ftpProperties;

    /**
     * Downloads the configured file and returns its content
     * @return the downloaded bytes
     * @throws IOException if the download fails
     */
    public byte[] execute() throws IOException {

        logProperties();

        FileSystemManager manager = VFS.getManager();

        // Null means none of the three schemes could be resolved; that case ends in a
        // RuntimeException instead of an IOException.
        final FileObject fileObject = getFileObject(manager, buildUriWithoutProtocol());

        if(Objects.nonNull(fileObject)) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Try-with-resources closes the stream, and the outer finally closes the file
                // object even when the transfer throws.
                try (InputStream inputStream = new ProgressInputStream(fileObject.getContent(), listener)) {
                    log.info("Start downloading file");
                    inputStream.transferTo(outputStream);

                    return outputStream.toByteArray();
                }
            }
            finally {
                fileObject.close();
            }
        }
        else
            throw new RuntimeException("CSV-Downloadpfad konnte nicht aufgelöst werden");
    }

    private FileObject getFileObject(final FileSystemManager manager, final String uriWithoutProtocol) {
        try {
            /* try resolve the SFTP-URI*/
            FileSystemOptions options = new FileSystemOptions();
            // The one-minute connect timeout is set only for SFTP; the FTPS and FTP attempts use
            // the manager's defaults.
            SftpFileSystemConfigBuilder.getInstance().setConnectTimeout(options, Duration.ofMinutes(1L));
            return manager.resolveFile("sftp" + uriWithoutProtocol, options);
        }
        catch (Exception sftpException) {
            log.error("Resolving file using Protocol SFTP failed\n", sftpException);
            try {
                /* try resolve the FTPS-URI*/
                return manager.resolveFile("ftps" + uriWithoutProtocol);
            }
            catch (Exception ftpsException) {
                log.error("Resolving file using Protocol FTPS failed\n", ftpsException);
                try {
                    /* try resolve the FTP-URI*/
                    return manager.resolveFile("ftp" + uriWithoutProtocol);
                }
                catch (Exception ftpException) {
                    log.error("Resolving file using Protocol FTP failed\n", ftpException);
                }
            }
        }
        return null;
    }

    private void logProperties() {
        log.info("[FTP] host: {}", ftpProperties.getHost());
        log.info("[FTP] port: {}", ftpProperties.getPort());
        log.info("[FTP] username: {}", ftpProperties.getUsername());
        // Logs one asterisk per character of the trimmed password, so only its length is shown.
        log.info("[FTP] password: {}", "*".repeat(ftpProperties.getPassword().trim().length()));
        log.info("[FTP] path: {}", ftpProperties.getPath());
    }

    private String encodeUsername() {
        return URLEncoder.encode(ftpProperties.getUsername(), StandardCharsets.UTF_8);
    }

    private String encodePassword() {
        return URLEncoder.encode(ftpProperties.getPassword(), StandardCharsets.UTF_8);
    }

    /**
     * Strips one leading slash because the URI template already puts a slash before the path, so
     * "/in/a.csv" becomes "in/a.csv".
     */
    private String encodePath() {
        if(Objects.nonNull(ftpProperties.getPath())) {
            if (ftpProperties.getPath().startsWith("/"))
                return ftpProperties.getPath().substring(1);
            else
                return ftpProperties.getPath();
        }
        return null;
    }

    private String buildUriWithoutProtocol() {
        return "://%s:%s@%s:%s/%s".formatted(encodeUsername(), encodePassword(), ftpProperties.getHost(), ftpProperties.getPort(), encodePath());
    }
}
