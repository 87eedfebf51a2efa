package com.nordeno.buildmanager;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.File;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jayway.jsonpath.JsonPath;
import com.nordeno.buildmanager.model.Customer;
import com.nordeno.buildmanager.service.CustomerService;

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
    @Autowired
    protected CustomerService customerService;

    protected Customer newCustomer(String name) {
        return customerService.createCustomer(name, name.replace(' ', '.') + "@example.com", "1.0.0");
    }

    protected static MimeMessage lastMailTo(String address) {
        MimeMessage[] messages = greenMail.getReceivedMessagesForDomain(address);
        return messages[messages.length - 1];
    }

    /** The mail's text with the quoted-printable line breaks joined. */
    protected static String bodyOf(MimeMessage message) {
        return GreenMailUtil.getBody(message).replace("=\r\n", "");
    }

    /** Polls a build-status or license-status URL until the run has ended; returns its JSON. */
    protected String awaitEnd(String statusUrl) throws Exception {
        for (int i = 0; i < 600; i++) {
            String json = mvc.perform(get(statusUrl)).andReturn().getResponse().getContentAsString();
            if (!"RUNNING".equals(JsonPath.read(json, "$.state"))) return json;
            Thread.sleep(100);
        }
        throw new AssertionError("still running: " + statusUrl);
    }
}
