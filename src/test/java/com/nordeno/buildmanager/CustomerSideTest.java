/*
 * Drives the customer-facing web flows through MockMvc, using the mvc, customerService and mail
 * helpers inherited from AppTest. The flows covered are the login page, the emailed access link,
 * access requests, the token dashboard, file upload and delete, path checks in file storage, and
 * license creation. Each test that needs a customer creates its own with a distinct company name
 * and reaches it through the /c/{accessToken} path. Every POST carries csrf(), so the requests
 * pass the security filter.
 */
package com.nordeno.buildmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import com.jayway.jsonpath.JsonPath;
import com.nordeno.buildmanager.model.Customer;
import com.nordeno.buildmanager.service.AccessRequestService;
import com.nordeno.buildmanager.service.FileStorageService;

class CustomerSideTest extends AppTest {

    @Autowired
    AccessRequestService accessRequestService;
    @Autowired
    FileStorageService fileStorageService;

    @Test
    void loginPageShowsBothFormsAndTheVersion() throws Exception {
        // The root page must offer both the customer login and the access-request form, and show
        // the application version.
        mvc.perform(get("/")).andExpect(content().string(containsString("/login-customer")))
                .andExpect(content().string(containsString("/request-access")))
                .andExpect(content().string(containsString("1.0.0")));
    }

    @Test
    void accessLinkIsMailedToARegisteredEmailOnly() throws Exception {
        Customer customer = newCustomer("Link Co");
        // The address is posted and looked up in different letter case, so the test relies on
        // email matching that ignores case.
        mvc.perform(post("/login-customer").param("email", "LINK.co@example.com").with(csrf()))
                .andExpect(content().string(containsString("An access link has been sent")));
        // The link in the mail is the base URL plus /c/ and the customer's access token, the same
        // path the dashboard tests open.
        assertThat(bodyOf(lastMailTo("Link.Co@example.com")))
                .contains("http://localhost:8080/c/" + customer.getAccessToken());

        // An unregistered address gives a message on the page, not an error page.
        mvc.perform(post("/login-customer").param("email", "nobody@example.com").with(csrf()))
                .andExpect(content().string(containsString("No account found with that email address.")));
    }

    @Test
    void requestAccessIsSavedAsPendingAndTheAdminMailed() throws Exception {
        mvc.perform(post("/request-access").param("companyName", "Pending Co")
                .param("email", "pending@example.com").with(csrf()))
                .andExpect(content().string(containsString("Your request has been submitted")));
        // anyMatch is used because other pending requests may exist in the shared data.
        assertThat(accessRequestService.listPendingRequests()).anyMatch(r -> r.getCompanyName().equals("Pending Co"));
        // endsWith allows any prefix the subject may carry before the company name.
        assertThat(lastMailTo("buildmanager@localhost").getSubject()).endsWith("New Customer Request: Pending Co");
        assertThat(bodyOf(lastMailTo("buildmanager@localhost"))).contains("http://localhost:8080/atinaadm");
    }

    @Test
    void dashboardShowsTheCustomerAndAnUnknownTokenIsNotFound() throws Exception {
        Customer customer = newCustomer("Dashboard Co");
        // A new customer has no bundle yet, so the dashboard must show the hint to generate it
        // first.
        mvc.perform(get("/c/" + customer.getAccessToken())).andExpect(view().name("customer/detail"))
                .andExpect(content().string(containsString("Dashboard Co")))
                .andExpect(content().string(containsString("generate the bundle first")));
        // An unknown token renders the not-found view rather than the dashboard.
        mvc.perform(get("/c/unknown-token")).andExpect(view().name("error/not-found"));
    }

    @Test
    void uploadedFileIsListedAndCanBeDeleted() throws Exception {
        Customer customer = newCustomer("Upload Co");
        String dashboard = "/c/" + customer.getAccessToken();
        // The part must be named "files" with a category field; a successful upload redirects back
        // to the dashboard.
        mvc.perform(multipart(dashboard + "/upload").file(new MockMultipartFile("files", "ojdbc8.jar", null, new byte[] {1}))
                .param("category", "JDBC_Vendor_Drivers").with(csrf())).andExpect(redirectedUrl(dashboard));
        mvc.perform(get(dashboard)).andExpect(content().string(containsString("ojdbc8.jar")));

        // Deletion is addressed by category plus file name, and the listing for that category must
        // then be empty.
        mvc.perform(post(dashboard + "/delete-file").param("category", "JDBC_Vendor_Drivers")
                .param("fileName", "ojdbc8.jar").with(csrf())).andExpect(redirectedUrl(dashboard));
        assertThat(customerService.listFiles(customer.getId(), "JDBC_Vendor_Drivers")).isEmpty();
    }

    @Test
    void uploadLeavingTheInputFolderIsRefused() {
        MockMultipartFile jar = new MockMultipartFile("files", "a.jar", null, new byte[] {1});
        MockMultipartFile escaping = new MockMultipartFile("files", "../../../a.jar", null, new byte[] {1});
        // The category climbs out in the first call and the file name in the second; both must
        // fail with IOException instead of writing outside the input folder.
        assertThatThrownBy(() -> fileStorageService.storeFile("x", "../..", jar)).isInstanceOf(IOException.class);
        assertThatThrownBy(() -> fileStorageService.storeFile("x", "system/Classes", escaping))
                .isInstanceOf(IOException.class);
    }

    @Test
    void customerLicenseStopsFailedAtTheMissingKeyPair() throws Exception {
        Customer customer = newCustomer("License Co");
        String dashboard = "/c/" + customer.getAccessToken();
        // License creation redirects to the licensing page and runs in the background, so its
        // outcome is read from the status endpoint.
        mvc.perform(post(dashboard + "/create-license").param("codCliente", "LIC1")
                .param("fechaVencimiento", "01-01-2099").with(csrf())).andExpect(redirectedUrl(dashboard + "/licensing"));
        mvc.perform(get(dashboard + "/licensing")).andExpect(view().name("customer/licensing"));

        // The job is expected to end FAILED, with a log that names the missing KeyPair/privateKey.
        String status = awaitEnd(dashboard + "/license-status");
        assertThat((String) JsonPath.read(status, "$.state")).isEqualTo("FAILED");
        assertThat((String) JsonPath.read(status, "$.log")).contains("KeyPair/privateKey");
    }
}
