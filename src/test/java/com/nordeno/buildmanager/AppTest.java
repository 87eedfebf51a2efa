package com.nordeno.buildmanager;

import java.io.File;

import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The real application context on its own settings, with its data under target/test-data and
 * GreenMail as the mail server.
 */
@SpringBootTest(properties = {
        "app.customers-dir=target/test-data/customers",
        "app.build-dir=target/test-data/build",
        "app.maven-repo=target/test-data/maven-repo",
        "app.builder-dir=target/test-data/builder",
        "app.builder-repo-url=http://localhost:1"})
@AutoConfigureMockMvc
public abstract class AppTest {

    static {
        FileSystemUtils.deleteRecursively(new File("target/test-data"));
    }

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("buildmanager@localhost", "buildmanager"))
            .withPerMethodLifecycle(false);

    @Autowired
    protected MockMvc mvc;
}
