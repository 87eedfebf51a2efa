/*
 * Drives the admin pages through MockMvc against the full context from AppTest: sign-in rules, the
 * admin home, creating and deleting customers, approving and rejecting access requests, creating
 * and validating licenses, and the input download. Services are called directly to set up data and
 * to check what the requests left behind. The data folder and the mail server persist across
 * tests, so each test uses its own customer names.
 */
package com.nordeno.buildmanager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.anonymous;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.WithMockUser;

import com.nordeno.buildmanager.model.AccessRequest;
import com.nordeno.buildmanager.model.Customer;
import com.nordeno.buildmanager.service.AccessRequestService;
import com.nordeno.buildmanager.service.FileStorageService;

/**
 * Every request runs as a signed-in user unless a call overrides it with anonymous(), as the
 * sign-in test does.
 */
@WithMockUser
class AdminSideTest extends AppTest {

    @Autowired
    AccessRequestService accessRequestService;
    @Autowired
    FileStorageService fileStorageService;

    @Test
    void adminPagesNeedTheAdminsSignIn() throws Exception {
        // An anonymous request to a protected page is redirected to the login page, given as an
        // absolute URL.
        mvc.perform(get("/atinaadm").with(anonymous())).andExpect(redirectedUrl("http://localhost/atinaadm/login"));
        mvc.perform(get("/customer/new").with(anonymous())).andExpect(redirectedUrl("http://localhost/atinaadm/login"));
        mvc.perform(get("/atinaadm/login").with(anonymous())).andExpect(content().string(containsString("Admin sign-in")));
        // The root is outside the protected paths, so it answers 200 without sign-in.
        mvc.perform(get("/").with(anonymous())).andExpect(status().isOk());

        // formLogin posts to the login URL with a CSRF token. A wrong password returns to the
        // login page with ?error, while the configured admin credentials land on /atinaadm.
        mvc.perform(formLogin("/atinaadm/login").user("admin").password("wrong"))
                .andExpect(redirectedUrl("/atinaadm/login?error"));
        mvc.perform(formLogin("/atinaadm/login").user("admin").password("admin"))
                .andExpect(redirectedUrl("/atinaadm"));
    }

    @Test
    void adminHomeListsCustomersAndPendingRequests() throws Exception {
        newCustomer("Home Co");
        accessRequestService.createRequest("Asking Co", "asking@example.com");
        mvc.perform(get("/atinaadm")).andExpect(content().string(containsString("Home Co")))
                .andExpect(content().string(containsString("Asking Co")));
    }

    @Test
    void newCustomerShowsItsAccessLink() throws Exception {
        mvc.perform(get("/customer/new")).andExpect(content().string(containsString("name=\"name\"")));
        // The customer id is derived from the name, so Created Co gives created-co, and that
        // customer's token must appear in the access link on the page.
        mvc.perform(post("/customer/new").param("name", "Created Co").param("email", "created@example.com")
                .param("version", "2.0.0").with(csrf()))
                .andExpect(content().string(containsString(
                        "http://localhost/c/" + customerService.getCustomer("created-co").getAccessToken())));

        String firstToken = customerService.getCustomer("created-co").getAccessToken();
        // Created, Co. maps to the same id, so the existing customer keeps its token and the new
        // one gets created-co-2.
        mvc.perform(post("/customer/new").param("name", "Created, Co.").param("email", "other@example.com").with(csrf()));
        assertThat(customerService.getCustomer("created-co").getAccessToken()).isEqualTo(firstToken);
        assertThat(customerService.getCustomer("created-co-2").getName()).isEqualTo("Created, Co.");

        // A name with no Latin letters must still create a customer; only its name is checked, not
        // its id.
        mvc.perform(post("/customer/new").param("name", "日本商事").param("email", "nihon@example.com").with(csrf()));
        assertThat(customerService.listCustomers()).anyMatch(c -> c.getName().equals("日本商事"));
    }

    @Test
    void approvingARequestCreatesTheCustomerMailsTheLinkAndDeletesTheRequest() throws Exception {
        AccessRequest request = accessRequestService.createRequest("Approved Co", "approved@example.com");
        mvc.perform(post("/customer/approve-request").param("requestId", request.getId()).with(csrf()))
                .andExpect(redirectedUrl("/atinaadm"));
        Customer customer = customerService.getCustomer("approved-co");
        // The approval mail goes to the request's address and carries the dashboard link with the
        // new customer's token; bodyOf joins soft line breaks so that the link is found whole.
        assertThat(bodyOf(lastMailTo("approved@example.com")))
                .contains("/c/" + customer.getAccessToken());
        assertThat(accessRequestService.getRequest(request.getId())).isNull();

        // An unknown request id is answered with a flash error, not an exception.
        mvc.perform(post("/customer/approve-request").param("requestId", "unknown").with(csrf()))
                .andExpect(flash().attribute("error", "Request not found."));
    }

    @Test
    void rejectingARequestDeletesIt() throws Exception {
        AccessRequest request = accessRequestService.createRequest("Rejected Co", "rejected@example.com");
        mvc.perform(post("/customer/reject-request").param("requestId", request.getId()).with(csrf()))
                .andExpect(flash().attribute("message", "Request from 'Rejected Co' rejected."));
        assertThat(accessRequestService.getRequest(request.getId())).isNull();
        // Rejecting must not create a customer.
        assertThat(customerService.getCustomer("rejected-co")).isNull();
    }

    @Test
    void adminLicenseNeedsAFutureDateInDdMmYyyy() throws Exception {
        Customer customer = newCustomer("Dated Co");
        // A past date in DD-MM-YYYY fails as past, a future date in YYYY-MM-DD fails as the wrong
        // format, and only a future DD-MM-YYYY date redirects to the customer's licensing page.
        mvc.perform(post("/customer/create-license").param("customerId", customer.getId())
                .param("codCliente", "D1").param("fechaVencimiento", "01-01-2000").with(csrf()))
                .andExpect(flash().attribute("error", containsString("must be in the future")));
        mvc.perform(post("/customer/create-license").param("customerId", customer.getId())
                .param("codCliente", "D1").param("fechaVencimiento", "2099-01-01").with(csrf()))
                .andExpect(flash().attribute("error", containsString("Use DD-MM-YYYY")));
        mvc.perform(post("/customer/create-license").param("customerId", customer.getId())
                .param("codCliente", "D1").param("fechaVencimiento", "01-01-2099").with(csrf()))
                .andExpect(redirectedUrl("/c/" + customer.getAccessToken() + "/licensing"));
    }

    @Test
    void validateAsksTheLicenseStoreOnlyWhenTheCustomerHasACode() throws Exception {
        Customer customer = newCustomer("Valid Co");
        // Without a license code there is no lookup, and only a message comes back.
        mvc.perform(get("/customer/validate-license").param("customerId", customer.getId()))
                .andExpect(jsonPath("$.message").value("No license found for this customer."));

        customer.setLicenseCode("V1");
        customerService.saveCustomer(customer);
        // With code V1 saved, the lookup finds no file, so valid is false and the message names
        // the code.
        mvc.perform(get("/customer/validate-license").param("customerId", customer.getId()))
                .andExpect(jsonPath("$.valid").value(false))
                .andExpect(jsonPath("$.message").value("License file not found on GitHub for code: V1"));
    }

    @Test
    void downloadInputZipsTheCustomersInput() throws Exception {
        Customer customer = newCustomer("Input Co");
        // A file stored under the category system/JAS must appear in the zip under an input/
        // prefix.
        fileStorageService.storeFile(customer.getId(), "system/JAS",
                new MockMultipartFile("files", "jas.jar", null, new byte[] {1}));
        assertThat(zipEntries("/customer/input-co/download-input")).contains("input/system/JAS/jas.jar");
    }

    @Test
    void deleteCustomerRemovesItsFolder() throws Exception {
        newCustomer("Deleted Co");
        // The request passes the id, but the flash message names the customer by its name.
        mvc.perform(post("/customer/delete").param("customerId", "deleted-co").with(csrf()))
                .andExpect(flash().attribute("message", "Customer 'Deleted Co' has been deleted."));
        assertThat(customerService.getCustomer("deleted-co")).isNull();
    }
}
