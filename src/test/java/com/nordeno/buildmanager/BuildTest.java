/*
 * Runs whole builds through the customer dashboard at /c/<token>, using the builder jar the
 * context fetched from AppTest's artifact server. Each test creates a customer with its own
 * version and stores jars made on the fly into its input folders. It then posts a build action and
 * waits for the build-status JSON to leave RUNNING. Results are checked on the saved customer, the
 * output file list and the downloads.
 */
package com.nordeno.buildmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import com.jayway.jsonpath.JsonPath;
import com.nordeno.buildmanager.controller.TokenController;
import com.nordeno.buildmanager.model.Customer;
import com.nordeno.buildmanager.service.FileStorageService;

/** Builds through the stand-in builder that the context downloaded at start. */
class BuildTest extends AppTest {

    @Autowired
    FileStorageService fileStorageService;
    @Autowired
    TokenController tokenController;

    @Test
    void bundleBuildRecordsThePtfAndInstallsTheLibrary() throws Exception {
        // The version 7.1.0 names the outputs, such as jde-lib-wrapped-7.1.0.jar, which is checked
        // below.
        Customer customer = customerService.createCustomer("Bundle Co", "bundle@example.com", "7.1.0");
        fileStorageService.storeFile(customer.getId(), "system/Classes", jar("Base_JAR.jar", "7.1.0.2"));
        fileStorageService.storeFile(customer.getId(), "system/JAS", jar("webclient.jar", null));
        String dashboard = "/c/" + customer.getAccessToken();

        // Action 1 builds the bundle. On success the customer gets the status BUILD_OK, a last
        // build time and the library in its outputs.
        assertThat(build(dashboard, "1")).isEqualTo("COMPLETED");
        Customer saved = customerService.getCustomer(customer.getId());
        assertThat(saved.getPtf()).isEqualTo("7.1.0.2");
        assertThat(saved.getStatus()).isEqualTo("BUILD_OK");
        assertThat(saved.getLastBuildAt()).isNotNull();
        mvc.perform(get(dashboard + "/output-files")).andExpect(jsonPath("$", hasItem("jde-lib-wrapped-7.1.0.jar")));
        // Once the bundle exists, the dashboard no longer asks to generate it first.
        mvc.perform(get(dashboard)).andExpect(content().string(not(containsString("generate the bundle first"))));
        mvc.perform(get(dashboard + "/download/jde-lib-wrapped-7.1.0.jar")).andExpect(status().isOk());
        // all.zip holds the output files by bare name, build.log included.
        assertThat(zipEntries(dashboard + "/download/all.zip")).contains("jde-lib-wrapped-7.1.0.jar", "build.log");
    }

    @Test
    void webServiceBuildWithoutTheBundleFails() throws Exception {
        Customer customer = customerService.createCustomer("Unbundled Co", "unbundled@example.com", "7.2.0");
        fileStorageService.storeFile(customer.getId(), "system/WS", jar("J0000010.jar", null));

        // Action 2 builds the web services, which needs the bundle. With only a WS jar the run
        // fails and the customer is marked BUILD_FAILED.
        assertThat(build("/c/" + customer.getAccessToken(), "2")).isEqualTo("FAILED");
        assertThat(customerService.getCustomer(customer.getId()).getStatus()).isEqualTo("BUILD_FAILED");
    }

    @Test
    void bothThenWorkspaceFillTheWorkspaceDownload() throws Exception {
        Customer customer = customerService.createCustomer("Workspace Co", "workspace@example.com", "7.3.0");
        fileStorageService.storeFile(customer.getId(), "system/Classes", jar("Base_JAR.jar", "7.3.0.1"));
        fileStorageService.storeFile(customer.getId(), "system/WS", jar("J0000020.jar", null));
        String dashboard = "/c/" + customer.getAccessToken();

        // Action 3 builds the bundle and the web services in one run; action 4 then builds the
        // workspace from them.
        assertThat(build(dashboard, "3")).isEqualTo("COMPLETED");
        mvc.perform(get(dashboard + "/output-files")).andExpect(jsonPath("$", hasItem("StdWebService-7.3.0.jar")));
        assertThat(build(dashboard, "4")).isEqualTo("COMPLETED");
        // The workspace zip keeps each web service under its own folder, holding the class entry
        // that the jar helper wrote.
        assertThat(zipEntries(dashboard + "/download/workspace.zip"))
                .contains("StdWebServiceWorkspace/J0000020/oracle/e1/J0000020.jar.class");
    }

    @Test
    void downloadsRefuseWhatIsNotThere() throws Exception {
        Customer customer = newCustomer("Empty Co");
        // A customer with no outputs gets a JSON error instead of an empty zip.
        mvc.perform(get("/c/" + customer.getAccessToken() + "/download/all.zip"))
                .andExpect(jsonPath("$.error").value("No output files available for download."));
        // Calling the controller method directly passes ../customer.json as written, and a name
        // outside the output folder must get 404.
        assertThat(tokenController.downloadFile(customer.getAccessToken(), "../customer.json").getStatusCodeValue())
                .isEqualTo(404);
    }

    private String build(String dashboard, String action) throws Exception {
        // The build runs in the background; the post only redirects to the waiting page.
        mvc.perform(post(dashboard + "/build").param("action", action).with(csrf()))
                .andExpect(redirectedUrl(dashboard + "/building"));
        return JsonPath.read(awaitEnd(dashboard + "/build-status"), "$.state");
    }

    /**
     * Makes an in-memory jar whose manifest has an Implementation-Version only when one is given,
     * with one entry oracle/e1/<name>.class holding a single byte.
     */
    private static MockMultipartFile jar(String name, String implementationVersion) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (implementationVersion != null) {
            manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implementationVersion);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            out.putNextEntry(new JarEntry("oracle/e1/" + name + ".class"));
            out.write(1);
            out.closeEntry();
        }
        return new MockMultipartFile("files", name, null, bytes.toByteArray());
    }
}
