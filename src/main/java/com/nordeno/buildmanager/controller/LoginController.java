/*
 * Serves the login page and handles two form posts, each of which re-renders the same "login" view
 * with either an error or a success message. A customer who submits an email gets a mailed link
 * made of the configured base URL, "/c/" and the customer's access token; that link leads into the
 * token-based routes. A new company can instead submit an access request, which is stored and then
 * announced by email with a link to the admin path.
 */
package com.nordeno.buildmanager.controller;

import com.nordeno.buildmanager.config.AppConfig;
import com.nordeno.buildmanager.model.Customer;
import com.nordeno.buildmanager.service.AccessRequestService;
import com.nordeno.buildmanager.service.CustomerService;
import com.nordeno.buildmanager.service.EmailService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LoginController {

    private static final Logger logger = LoggerFactory.getLogger(LoginController.class);

    private final CustomerService customerService;
    private final EmailService emailService;
    private final AccessRequestService accessRequestService;
    private final AppConfig appConfig;

    public LoginController(CustomerService customerService, EmailService emailService,
                           AccessRequestService accessRequestService, AppConfig appConfig) {
        this.customerService = customerService;
        this.emailService = emailService;
        this.accessRequestService = accessRequestService;
        this.appConfig = appConfig;
    }

    @GetMapping("/")
    public String loginPage() {
        return "login";
    }

    @PostMapping("/login-customer")
    public String sendAccessLink(@RequestParam String email, Model model) {
        // A null result means no customer is registered under that address, so the page shows an
        // error and no mail is sent.
        Customer customer = customerService.getCustomerByEmail(email);
        if (customer == null) {
            logger.warn("Access link requested for unregistered email: {}", email);
            model.addAttribute("error", "No account found with that email address.");
            return "login";
        }

        // The mailed links start with the configured address, never with the request's Host header
        String accessUrl = appConfig.getBaseUrl() + "/c/" + customer.getAccessToken();

        logger.info("Sending access link to customer '{}' ({})", customer.getName(), customer.getEmail());
        // The mail goes to the email stored on the customer record, not to the submitted string.
        emailService.sendAccessLink(customer.getEmail(), customer.getName(), accessUrl);

        model.addAttribute("success", "An access link has been sent to your email address.");
        return "login";
    }

    @PostMapping("/request-access")
    public String requestAccess(@RequestParam String companyName, @RequestParam String email,
                                Model model) {
        // The request is stored before the notification is sent, so if sending throws, the stored
        // request remains.
        accessRequestService.createRequest(companyName, email);

        // The admin link is built from the same configured base URL as the customer access links.
        String adminUrl = appConfig.getBaseUrl() + "/atinaadm";

        emailService.sendNewCustomerNotification(companyName, email, adminUrl);

        // The success message is shown for every submission; this handler does not check for
        // repeated requests from the same company or email.
        model.addAttribute("success", "Your request has been submitted. You will receive access instructions by email once approved.");
        return "login";
    }
}
