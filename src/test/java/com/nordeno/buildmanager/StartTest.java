/*
 * Checks the builder-jar download that happens at startup. The first test looks at what the
 * started context left on disk. The second test runs the downloader against a local HTTP server
 * that cuts the download short.
 */
package com.nordeno.buildmanager;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import com.nordeno.buildmanager.config.AppConfig;
import com.nordeno.buildmanager.config.BuilderJarDownloader;
import com.sun.net.httpserver.HttpServer;

class StartTest extends AppTest {

    @Autowired
    AppConfig appConfig;

    @Test
    void startDownloadsTheBuilderAndGoesOnWithoutTheLicenseJar() throws Exception {
        // Files.mismatch returns -1 only when the contents are identical.
        assertThat(Files.mismatch(Paths.get(appConfig.getBuilderJarPath()), STAND_IN_BUILDER)).isEqualTo(-1);
        assertThat(Paths.get(appConfig.getLicenseJarPath())).doesNotExist();
    }

    @Test
    void aDownloadCutShortKeepsTheJarThatWasThere() throws Exception {
        Path dir = Files.createDirectories(Paths.get("target/test-data/cut-short"));
        Path jar = Files.write(dir.resolve("jd-create-jar-files-1.2.0.jar"), new byte[] {1, 2, 3});
        // Port 0 picks a free port. HEAD gets no body, while GET announces 100 bytes but sends 10
        // and closes, which truncates the download.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : 100);
            if (!head) exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        server.start();
        // A fresh AppConfig points the downloader at the prepared folder, at version 1.2.0 to
        // match the existing jar's name, and at the local server.
        AppConfig config = new AppConfig();
        ReflectionTestUtils.setField(config, "builderDir", dir.toString());
        ReflectionTestUtils.setField(config, "builderVersion", "1.2.0");
        ReflectionTestUtils.setField(config, "builderRepoUrl", "http://localhost:" + server.getAddress().getPort());
        new BuilderJarDownloader(config).downloadBuilderJar();
        server.stop(0);
        // The three original bytes must survive the failed download.
        assertThat(Files.readAllBytes(jar)).containsExactly(1, 2, 3);
    }
}
