/*
 * Carries out the admin actions on customers under /customer, sending file, e-mail and license
 * work to the injected services. Actions that take a customer or request id look it up first and
 * stop early when the lookup returns null. Form posts answer with a redirect and a flash message,
 * most of them back to /atinaadm. Customers come either straight from a form or from approving a
 * pending access request. License validation answers with JSON, and the input download streams a
 * zip built on the fly.
 */
package com.nordeno.buildmanager.controller;

import com.nordeno.buildmanager.model.AccessRequest;
import com.nordeno.buildmanager.model.Customer;
import com.nordeno.buildmanager.service.AccessRequestService;
import com.nordeno.buildmanager.service.CustomerService;
import com.nordeno.buildmanager.service.EmailService;
import com.nordeno.buildmanager.service.LicenseService;
import com.nordeno.buildmanager.service.LicenseValidationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/customer")
public class CustomerController {

    private static final Logger logger = LoggerFactory.getLogger(CustomerController.class);

    private final CustomerService customerService;
    private final AccessRequestService accessRequestService;
    private final EmailService emailService;
    private final LicenseService licenseService;
    private final LicenseValidationService licenseValidationService;

    public CustomerController(CustomerService customerService,
                              AccessRequestService accessRequestService,
                              EmailService emailService,
                              LicenseService licenseService,
                              LicenseValidationService licenseValidationService) {
        this.customerService = customerService;
        this.accessRequestService = accessRequestService;
        this.emailService = emailService;
        this.licenseService = licenseService;
        this.licenseValidationService = licenseValidationService;
    }

    @GetMapping("/new")
    public String newCustomerForm() {
        return "customer/new";
    }

    /**
     * Creates the customer straight from the form, with no access request involved. The version
     * falls back to 1.0.0 when the field is absent, and the created view receives the new
     * customer.
     */
    @PostMapping("/new")
    public String createCustomer(@RequestParam String name,
                                 @RequestParam String email,
                                 @RequestParam(defaultValue = "1.0.0") String version,
                                 Model model) {
        Customer customer = customerService.createCustomer(name, email, version);
        model.addAttribute("customer", customer);
        return "customer/created";
    }

    /**
     * Turns a pending request into a customer from the request's company name and e-mail, mails
     * the access link, and only then deletes the request. The request object read at the start
     * still supplies the details for the flash message afterwards.
     */
    @PostMapping("/approve-request")
    public String approveRequest(@RequestParam String requestId,
                                 @RequestParam(defaultValue = "1.0.0") String version,
                                 HttpServletRequest httpRequest,
                                 RedirectAttributes redirectAttributes) {
        AccessRequest request = accessRequestService.getRequest(requestId);
        if (request == null) {
            redirectAttributes.addFlashAttribute("error", "Request not found.");
            return "redirect:/atinaadm";
        }

        Customer customer = customerService.createCustomer(
                request.getCompanyName(), request.getEmail(), version);

        String baseUrl = httpRequest.getScheme() + "://" + httpRequest.getServerName();
        int port = httpRequest.getServerPort();
        if (port != 80 && port != 443) {
            baseUrl += ":" + port;
        }
        String accessUrl = baseUrl + "/c/" + customer.getAccessToken();

        logger.info("Approving access request for '{}' ({})", request.getCompanyName(), request.getEmail());
        emailService.sendAccessLink(request.getEmail(), request.getCompanyName(), accessUrl);
        accessRequestService.deleteRequest(requestId);

        redirectAttributes.addFlashAttribute("message",
                "Customer '" + request.getCompanyName() + "' approved. Access link sent to " + request.getEmail());
        return "redirect:/atinaadm";
    }

    @PostMapping("/reject-request")
    public String rejectRequest(@RequestParam String requestId,
                                RedirectAttributes redirectAttributes) {
        // Rejection only deletes the request; no customer is created and no e-mail is sent.
        AccessRequest request = accessRequestService.getRequest(requestId);
        if (request == null) {
            redirectAttributes.addFlashAttribute("error", "Request not found.");
            return "redirect:/atinaadm";
        }

        logger.info("Rejecting access request for '{}' ({})", request.getCompanyName(), request.getEmail());
        accessRequestService.deleteRequest(requestId);

        redirectAttributes.addFlashAttribute("message",
                "Request from '" + request.getCompanyName() + "' rejected.");
        return "redirect:/atinaadm";
    }

    @PostMapping("/create-license")
    public String createLicense(@RequestParam String customerId,
                                @RequestParam String codCliente,
                                @RequestParam String fechaVencimiento,
                                RedirectAttributes redirectAttributes) {
        Customer customer = customerService.getCustomer(customerId);
        if (customer == null) {
            redirectAttributes.addFlashAttribute("error", "Customer not found.");
            return "redirect:/atinaadm";
        }

        // Validate date format and that it's in the future
        try {
            LocalDate expDate = LocalDate.parse(fechaVencimiento,
                    DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            // isAfter is strict, so today's date is refused and only tomorrow or later passes.
            if (!expDate.isAfter(LocalDate.now())) {
                redirectAttributes.addFlashAttribute("error", "Expiration date must be in the future. Provided: " + fechaVencimiento);
                return "redirect:/atinaadm";
            }
        } catch (DateTimeParseException e) {
            // Input in another layout, for example 2030-12-31, fails to parse against dd-MM-yyyy
            // and ends up here.
            redirectAttributes.addFlashAttribute("error", "Invalid date format. Use DD-MM-YYYY. Provided: " + fechaVencimiento);
            return "redirect:/atinaadm";
        }

        // The original string, not the parsed date, goes to the license service, so it receives
        // dd-MM-yyyy text. The admin then goes to the customer's licensing page, addressed by
        // access token rather than by id.
        licenseService.startLicenseGeneration(customerId, codCliente, fechaVencimiento);
        return "redirect:/c/" + customer.getAccessToken() + "/licensing";
    }

    @GetMapping("/validate-license")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> validateLicense(@RequestParam String customerId) {
        Customer customer = customerService.getCustomer(customerId);
        // A missing customer and a customer with no license code both give HTTP 200 with valid set
        // to false, not a 404, so callers read the outcome from the body.
        if (customer == null || customer.getLicenseCode() == null) {
            Map<String, Object> result = new HashMap<>();
            result.put("valid", false);
            result.put("message", "No license found for this customer.");
            return ResponseEntity.ok(result);
        }
        Map<String, Object> result = licenseValidationService.validateLicense(customer.getLicenseCode());
        // The code is added to the map that the validation service returns, so that map must
        // accept new entries.
        result.put("licenseCode", customer.getLicenseCode());
        return ResponseEntity.ok(result);
    }

    @GetMapping("/{customerId}/download-input")
    public ResponseEntity<Resource> downloadInput(@PathVariable String customerId) {
        Customer customer = customerService.getCustomer(customerId);
        if (customer == null) {
            return ResponseEntity.notFound().build();
        }

        File inputDir = new File(customerService.getCustomerInputPath(customerId));
        // An unknown customer and an input path that is missing or is not a directory both give
        // 404.
        if (!inputDir.exists() || !inputDir.isDirectory()) {
            return ResponseEntity.notFound().build();
        }

        try {
            // Each request builds its own temporary zip, so concurrent downloads never share a
            // file.
            File zipFile = File.createTempFile("input-", ".zip");

            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                Path sourcePath = inputDir.toPath();
                Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // Entries sit under an input/ prefix and are relative to the input folder;
                        // for example, a file at a/b.txt inside it becomes input/a/b.txt.
                        String entryName = "input/" + sourcePath.relativize(file).toString();
                        zos.putNextEntry(new ZipEntry(entryName));
                        Files.copy(file, zos);
                        zos.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        // The root folder itself gets no entry, while each subfolder gets one
                        // ending in a slash, such as input/a/, so empty folders still appear in
                        // the zip.
                        if (!dir.equals(sourcePath)) {
                            String entryName = "input/" + sourcePath.relativize(dir).toString() + "/";
                            zos.putNextEntry(new ZipEntry(entryName));
                            zos.closeEntry();
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                // The partial zip is removed and the error is rethrown to the outer handler, which
                // answers 500.
                zipFile.delete();
                throw e;
            }

            // The size is read after the try block has closed the zip stream, so it includes the
            // central directory written on close.
            long zipSize = zipFile.length();
            // Opened this way, the temporary zip is deleted once the response has read it
            InputStreamResource resource = new InputStreamResource(
                    Files.newInputStream(zipFile.toPath(), StandardOpenOption.DELETE_ON_CLOSE));
            // Every character outside letters, digits, underscore and hyphen becomes an
            // underscore, so a name such as Foo Bar. gives Foo_Bar_-input.zip.
            String zipName = customer.getName().replaceAll("[^a-zA-Z0-9_-]", "_") + "-input.zip";

            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=\"" + zipName + "\"")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .contentLength(zipSize)
                    .body(resource);
        } catch (IOException e) {
            logger.error("Error zipping input files for customer {}: {}", customerId, e.getMessage());
            return ResponseEntity.internalServerError().build();
        }
    }

    @PostMapping("/delete")
    public String deleteCustomer(@RequestParam String customerId,
                                 RedirectAttributes redirectAttributes) {
        Customer customer = customerService.getCustomer(customerId);
        if (customer == null) {
            redirectAttributes.addFlashAttribute("error", "Customer not found.");
            return "redirect:/atinaadm";
        }

        try {
            // The name is read into a local before deleteCustomer runs and is reused for the log
            // line and the flash message.
            String name = customer.getName();
            customerService.deleteCustomer(customerId);
            logger.info("Customer deleted: '{}' ({})", name, customerId);
            redirectAttributes.addFlashAttribute("message", "Customer '" + name + "' has been deleted.");
        } catch (IOException e) {
            // An IOException from the delete replaces the success message with the error text, and
            // either way the admin returns to /atinaadm.
            logger.error("Error deleting customer {}: {}", customerId, e.getMessage());
            redirectAttributes.addFlashAttribute("error", "Error deleting customer: " + e.getMessage());
        }

        return "redirect:/atinaadm";
    }
}
