/*
 * Base for the integration tests: one Spring Boot context with MockMvc, data paths under
 * target/test-data, GreenMail receiving SMTP, and a local HTTP server that serves the builder jar
 * at a Maven-style path. Subclasses share the context, the mail server and the files, which are
 * wiped once when the class loads rather than between tests. Helpers create customers, read the
 * last mail, poll a background run until it ends and list the entries of a downloaded zip.
 */
package com.nordeno.buildmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jayway.jsonpath.JsonPath;
import com.nordeno.buildmanager.model.Customer;
import com.nordeno.buildmanager.service.CustomerService;
import com.sun.net.httpserver.HttpServer;

/**
 * The real application context on its own settings, with its data under target/test-data and
 * GreenMail as the mail server.
 */
@SpringBootTest(properties = {
        "app.customers-dir=target/test-data/customers",
        "app.build-dir=target/test-data/build",
        "app.maven-repo=target/test-data/maven-repo",
        "app.builder-dir=target/test-data/builder"})
@AutoConfigureMockMvc
public abstract class AppTest {

    static {
        // Runs once, when AppTest is first loaded and before any context starts, so data from
        // earlier runs is gone while data from tests in this run builds up.
        FileSystemUtils.deleteRecursively(new File("target/test-data"));
    }

    // With the per-method lifecycle off, one SMTP server serves all tests of a class and keeps
    // earlier mails; the configured user lets a client authenticate.
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("buildmanager@localhost", "buildmanager"))
            .withPerMethodLifecycle(false);

    /** The artifact repository: it serves the stand-in builder that stubs/builder packages. */
    private static HttpServer artifacts;

    @DynamicPropertySource
    static void artifactRepository(DynamicPropertyRegistry registry) throws IOException {
        // The server starts only on the first call, so every context built in this JVM points at
        // the same port, which the system chose because port 0 was asked for.
        if (artifacts == null) {
            artifacts = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            artifacts.createContext("/com/nordeno/jd-create-jar-files/1.2.0/jd-create-jar-files-1.2.0.jar", exchange -> {
                byte[] jar = Files.readAllBytes(STAND_IN_BUILDER);
                // A HEAD request gets headers only, where -1 means no body; a GET gets the jar's
                // bytes, read from disk on each request, so the jar must already be built.
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : jar.length);
                if (!head) exchange.getResponseBody().write(jar);
                exchange.close();
            });
            artifacts.start();
        }
        registry.add("app.builder-repo-url", () -> "http://localhost:" + artifacts.getAddress().getPort());
    }

    protected static final Path STAND_IN_BUILDER = Paths.get("stubs/builder/target/jd-create-jar-files-1.2.0.jar");

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected CustomerService customerService;

    protected Customer newCustomer(String name) {
        return customerService.createCustomer(name, name.replace(' ', '.') + "@example.com", "1.0.0");
    }

    protected static MimeMessage lastMailTo(String address) {
        MimeMessage[] messages = greenMail.getReceivedMessagesForDomain(address);
        // Mails pile up across the class, so the newest one is taken; with none, index -1 throws.
        return messages[messages.length - 1];
    }

    /** The mail's text with the quoted-printable line breaks joined. */
    protected static String bodyOf(MimeMessage message) {
        // Quoted-printable wraps long lines with =CRLF; removing it lets a long link match whole.
        return GreenMailUtil.getBody(message).replace("=\r\n", "");
    }

    /** Polls a build-status or license-status URL until the run has ended; returns its JSON. */
    protected String awaitEnd(String statusUrl) throws Exception {
        // 600 polls 100 ms apart give a run about a minute before the test fails.
        for (int i = 0; i < 600; i++) {
            String json = mvc.perform(get(statusUrl)).andReturn().getResponse().getContentAsString();
            if (!"RUNNING".equals(JsonPath.read(json, "$.state"))) return json;
            Thread.sleep(100);
        }
        throw new AssertionError("still running: " + statusUrl);
    }

    protected List<String> zipEntries(String url) throws Exception {
        byte[] zip = mvc.perform(get(url)).andReturn().getResponse().getContentAsByteArray();
        try (Stream<Path> temp = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            // The download must not leave its temporary output-all-N.zip or workspace-N.zip in the
            // temp directory.
            assertThat(temp.map(p -> p.getFileName().toString()))
                    .noneMatch(name -> name.matches("(output-all|workspace)-\\d+\\.zip"));
        }
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) names.add(entry.getName());
        }
        return names;
    }
}
