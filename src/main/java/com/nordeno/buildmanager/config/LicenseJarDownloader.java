/*
 * Fetches the license JAR once at bean creation from the same repository as the builder JAR, with
 * its own version and path and the same steps. The size and time from a HEAD request decide
 * whether the local file is current. Otherwise the body is streamed to a .part file,
 * length-checked and moved over the JAR. Errors are logged, never thrown, so the application
 * starts even when the repository is unreachable.
 */
package com.nordeno.buildmanager.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseJarDownloader {

    private static final Logger logger = LoggerFactory.getLogger(LicenseJarDownloader.class);

    private final AppConfig appConfig;

    public LicenseJarDownloader(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @PostConstruct
    public void downloadLicenseJar() {
        String version = appConfig.getLicenseJarVersion();
        String repoUrl = appConfig.getBuilderRepoUrl();
        String targetPath = appConfig.getLicenseJarPath();
        // With the default version this ends in
        // jde-create-license/1.0.0/jde-create-license-1.0.0.jar.
        String artifactUrl = repoUrl + "/com/nordeno/jde-create-license/" + version + "/jde-create-license-" + version + ".jar";

        File targetFile = new File(targetPath);

        logger.info("Checking license JAR: {}", targetPath);
        logger.info("Artifact URL: {}", artifactUrl);

        try {
            HttpURLConnection headConn = (HttpURLConnection) new URL(artifactUrl).openConnection();
            headConn.setRequestMethod("HEAD");
            headConn.setConnectTimeout(10000);
            headConn.setReadTimeout(10000);

            int responseCode = headConn.getResponseCode();
            // A non-200 answer, such as 401 or 404, skips both the freshness check and the
            // download.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.warn("Could not reach license JAR URL (HTTP {}). Using existing JAR if available.", responseCode);
                headConn.disconnect();
                return;
            }

            long remoteSize = headConn.getContentLengthLong();
            long remoteLastModified = headConn.getLastModified();
            headConn.disconnect();

            // The download is skipped only when all four tests pass: the file exists, the sizes
            // match, the remote time is known, and the local time is no older than it. A remote
            // time of 0 always forces a download.
            if (targetFile.exists() && targetFile.length() == remoteSize
                    && remoteLastModified > 0 && targetFile.lastModified() >= remoteLastModified) {
                logger.info("License JAR is up to date (size={}, lastModified={}). Skipping download.",
                        remoteSize, remoteLastModified);
                return;
            }

            logger.info("Downloading license JAR ({} bytes)...", remoteSize);
            targetFile.getParentFile().mkdirs();

            HttpURLConnection conn = (HttpURLConnection) new URL(artifactUrl).openConnection();
            conn.setConnectTimeout(30000);
            // Sets a 30-second connect timeout and a 5-minute read timeout, longer than the
            // 10-second limits on the HEAD request.
            conn.setReadTimeout(300000);

            // Written beside the JAR and moved over it only when complete, so a broken download
            // leaves the existing JAR as it was
            File partFile = new File(targetPath + ".part");
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                long totalRead = 0;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    // Logs at each exact MiB; for example, a total of 2097152 bytes prints 2 MB,
                    // and totals between boundaries print nothing.
                    if (totalRead % (1024 * 1024) == 0) {
                        logger.info("  Downloaded {} MB...", totalRead / (1024 * 1024));
                    }
                }
            }
            long expectedSize = conn.getContentLengthLong();
            // A short body, for example 500000 bytes received where 600000 were announced, throws
            // here before the move, so the old JAR stays in place.
            if (expectedSize >= 0 && partFile.length() != expectedSize) {
                throw new IOException("incomplete download, " + partFile.length() + " of " + expectedSize + " bytes");
            }
            conn.disconnect();
            Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            if (remoteLastModified > 0) {
                // Setting the file's time to the remote one makes the next startup treat the file
                // as current.
                targetFile.setLastModified(remoteLastModified);
            }

            logger.info("License JAR downloaded successfully: {} ({} bytes)", targetPath, targetFile.length());

        } catch (Exception e) {
            logger.error("Failed to download license JAR: {}. Using existing JAR if available.", e.getMessage());
        }
    }
}
