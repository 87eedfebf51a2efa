/*
 * Serves the admin pages at /atinaadm, where the redirects from the customer actions land.
 */
package com.nordeno.buildmanager.controller;

import com.nordeno.buildmanager.service.AccessRequestService;
import com.nordeno.buildmanager.service.CustomerService;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class HomeController {

    private final CustomerService customerService;
    private final AccessRequestService accessRequestService;

    public HomeController(CustomerService customerService, AccessRequestService accessRequestService) {
        this.customerService = customerService;
        this.accessRequestService = accessRequestService;
    }

    /**
     * Reloads the customer list and the pending access requests on every visit, so the page shows
     * approvals, rejections and deletions made just before the redirect.
     */
    @GetMapping("/atinaadm")
    public String home(Model model) {
        model.addAttribute("customers", customerService.listCustomers());
        model.addAttribute("pendingRequests", accessRequestService.listPendingRequests());
        return "home";
    }

    /**
     * Returns the admin-login view without adding any model data.
     */
    @GetMapping("/atinaadm/login")
    public String adminLogin() {
        return "admin-login";
    }
}
