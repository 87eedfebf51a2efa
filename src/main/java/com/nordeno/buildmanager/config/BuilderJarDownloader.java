/*
 * Keeps the local builder JAR in step with the artifact repository, running once when the bean is
 * created, so startup waits for it. A HEAD request supplies the remote size and modification time,
 * and the file is fetched only when they differ from the local copy. The download goes to a .part
 * file that replaces the JAR only after its length checks out. Every failure is logged instead of
 * thrown, so startup continues with whatever JAR is already on disk.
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
public class BuilderJarDownloader {

    private static final Logger logger = LoggerFactory.getLogger(BuilderJarDownloader.class);

    private final AppConfig appConfig;

    public BuilderJarDownloader(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    @PostConstruct
    public void downloadBuilderJar() {
        String version = appConfig.getBuilderVersion();
        String repoUrl = appConfig.getBuilderRepoUrl();
        String targetPath = appConfig.getBuilderJarPath();
        // Follows the Maven repository layout: group path, artifact folder, version folder, then
        // artifact-version.jar.
        String artifactUrl = repoUrl + "/com/nordeno/jd-create-jar-files/" + version + "/jd-create-jar-files-" + version + ".jar";

        File targetFile = new File(targetPath);

        logger.info("Checking builder JAR: {}", targetPath);
        logger.info("Artifact URL: {}", artifactUrl);

        try {
            HttpURLConnection headConn = (HttpURLConnection) new URL(artifactUrl).openConnection();
            headConn.setRequestMethod("HEAD");
            headConn.setConnectTimeout(10000);
            headConn.setReadTimeout(10000);

            int responseCode = headConn.getResponseCode();
            // Any status other than 200 ends the check and leaves the local file untouched, for
            // example a 404 for a version that has not been published.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.warn("Could not reach artifact URL (HTTP {}). Using existing JAR if available.", responseCode);
                headConn.disconnect();
                return;
            }

            // A response without these headers yields -1 for the length and 0 for the time.
            long remoteSize = headConn.getContentLengthLong();
            long remoteLastModified = headConn.getLastModified();
            headConn.disconnect();

            // Check if local file matches size and is at least as recent as remote
            if (targetFile.exists() && targetFile.length() == remoteSize
                    && remoteLastModified > 0 && targetFile.lastModified() >= remoteLastModified) {
                // A missing length never matches a real file size, and a zero time fails its own
                // test, so in either case the file is downloaded on every startup.
                logger.info("Builder JAR is up to date (size={}, lastModified={}). Skipping download.",
                        remoteSize, remoteLastModified);
                return;
            }

            if (targetFile.exists()) {
                logger.info("Builder JAR has changed on server. Local: size={} modified={}. Remote: size={} modified={}",
                        targetFile.length(), targetFile.lastModified(), remoteSize, remoteLastModified);
            }

            // Download the JAR
            logger.info("Downloading builder JAR ({} bytes)...", remoteSize);
            targetFile.getParentFile().mkdirs();

            HttpURLConnection conn = (HttpURLConnection) new URL(artifactUrl).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(300000); // 5 minutes for large files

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
                    // Logs only when the running total lands exactly on a MiB boundary; for
                    // example, after 128 full reads of 8192 bytes it logs 1 MB.
                    if (totalRead % (1024 * 1024) == 0) {
                        logger.info("  Downloaded {} MB...", totalRead / (1024 * 1024));
                    }
                }
            }
            // Checks against the GET response's own length, not the HEAD size; -1 means the server
            // sent none, and the check is skipped.
            long expectedSize = conn.getContentLengthLong();
            if (expectedSize >= 0 && partFile.length() != expectedSize) {
                throw new IOException("incomplete download, " + partFile.length() + " of " + expectedSize + " bytes");
            }
            conn.disconnect();
            Files.move(partFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Set local file timestamp to match remote
            if (remoteLastModified > 0) {
                // Giving the file the remote time lets the next startup's comparison pass, so an
                // unchanged artifact is not fetched again.
                targetFile.setLastModified(remoteLastModified);
            }

            logger.info("Builder JAR downloaded successfully: {} ({} bytes)", targetPath, targetFile.length());

        } catch (Exception e) {
            logger.error("Failed to download builder JAR: {}. Using existing JAR if available.", e.getMessage());
        }
    }
}
