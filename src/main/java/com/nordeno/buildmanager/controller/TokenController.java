/*
 * Handles every page, action and download for a customer identified by the access token in the URL
 * path under /c. Each handler first resolves the token through CustomerService and answers with
 * the not-found view or a 404 when no customer matches. Uploads and deletions change files in
 * named categories and then redirect back to the detail page. Build and license actions hand work
 * to BuildService or LicenseService and redirect to progress pages, whose state is also served as
 * JSON by the status endpoints. Output files come from the customer's output directory, either as
 * a list, one at a time or as a zip, and the workspace directory can be downloaded as a zip.
 */
package com.nordeno.buildmanager.controller;

import com.nordeno.buildmanager.config.AppConfig;
import com.nordeno.buildmanager.model.BuildStatus;
import com.nordeno.buildmanager.model.Customer;
import com.nordeno.buildmanager.service.BuildService;
import com.nordeno.buildmanager.service.CustomerService;
import com.nordeno.buildmanager.service.FileStorageService;
import com.nordeno.buildmanager.service.LicenseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/c")
public class TokenController {

    private final CustomerService customerService;
    private final FileStorageService fileStorageService;
    private final BuildService buildService;
    private final LicenseService licenseService;

    private final AppConfig appConfig;

    public TokenController(CustomerService customerService, FileStorageService fileStorageService,
                            BuildService buildService, LicenseService licenseService, AppConfig appConfig) {
        this.customerService = customerService;
        this.fileStorageService = fileStorageService;
        this.buildService = buildService;
        this.licenseService = licenseService;
        this.appConfig = appConfig;
    }

    /**
     * Fills the detail page with the customer, the token, file lists for four fixed category
     * paths, the names of plain files in the output directory and a flag for whether the wrapped
     * library jar exists for the customer's version.
     */
    @GetMapping("/{token}")
    public String detail(@PathVariable String token, Model model) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) {
            return "error/not-found";
        }

        model.addAttribute("customer", customer);
        model.addAttribute("token", token);
        model.addAttribute("jdbcFiles", customerService.listFiles(customer.getId(), "JDBC_Vendor_Drivers"));
        model.addAttribute("classesFiles", customerService.listFiles(customer.getId(), "system/Classes"));
        model.addAttribute("jasFiles", customerService.listFiles(customer.getId(), "system/JAS"));
        model.addAttribute("wsFiles", customerService.listFiles(customer.getId(), "system/WS"));

        String outputPath = customerService.getCustomerOutputPath(customer.getId());
        File outputDir = new File(outputPath);
        List<String> outputFiles = new ArrayList<>();
        // A missing output path, or one that is not a directory, yields an empty list rather than
        // an error; listFiles can still return null on an I/O error, hence the second check.
        if (outputDir.exists() && outputDir.isDirectory()) {
            File[] fileList = outputDir.listFiles(File::isFile);
            if (fileList != null) {
                for (File f : fileList) outputFiles.add(f.getName());
            }
        }
        model.addAttribute("outputFiles", outputFiles);

        // Follows the Maven repository layout group/artifact/version/artifact-version.jar; for
        // example, repo "/m2" and version "9.2" give
        // /m2/com/jdedwards/jde-lib-wrapped/9.2/jde-lib-wrapped-9.2.jar with a Unix separator.
        String libWrappedPath = appConfig.getMavenRepo() + File.separator + "com" + File.separator
                + "jdedwards" + File.separator + "jde-lib-wrapped" + File.separator
                + customer.getVersion() + File.separator + "jde-lib-wrapped-"
                + customer.getVersion() + ".jar";
        model.addAttribute("libWrappedExists", new File(libWrappedPath).exists());

        return "customer/detail";
    }

    @PostMapping("/{token}/upload")
    public String uploadFiles(@PathVariable String token,
                               @RequestParam String category,
                               @RequestParam("files") MultipartFile[] files,
                               RedirectAttributes redirectAttributes) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return "error/not-found";

        // Counts only files that were stored; for example, three files where one is empty and one
        // throws give "1 file(s) uploaded".
        int count = 0;
        for (MultipartFile file : files) {
            if (!file.isEmpty()) {
                try {
                    fileStorageService.storeFile(customer.getId(), category, file);
                    count++;
                } catch (IOException e) {
                    // Each failure replaces the same "error" flash attribute, so only the last
                    // failing file's message reaches the next page.
                    redirectAttributes.addFlashAttribute("error",
                            "Error uploading " + file.getOriginalFilename() + ": " + e.getMessage());
                }
            }
        }

        // The count message is added even when errors occurred, so both flashes can appear
        // together.
        redirectAttributes.addFlashAttribute("message", count + " file(s) uploaded to " + category);
        return "redirect:/c/" + token;
    }

    @PostMapping("/{token}/delete-file")
    public String deleteFile(@PathVariable String token,
                              @RequestParam String category,
                              @RequestParam String fileName,
                              RedirectAttributes redirectAttributes) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return "error/not-found";

        try {
            // The category and file name go to CustomerService unchanged; an IOException becomes
            // an error flash instead of failing the request.
            customerService.deleteFile(customer.getId(), category, fileName);
            redirectAttributes.addFlashAttribute("message", "File deleted: " + fileName);
        } catch (IOException e) {
            redirectAttributes.addFlashAttribute("error", "Error deleting file: " + e.getMessage());
        }

        return "redirect:/c/" + token;
    }

    @PostMapping("/{token}/build")
    public String build(@PathVariable String token, @RequestParam String action) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return "error/not-found";

        // The build is only started here, and the user is redirected at once; its progress is read
        // later through getBuildStatus.
        buildService.startBuild(customer.getId(), action);
        return "redirect:/c/" + token + "/building";
    }

    @GetMapping("/{token}/building")
    public String building(@PathVariable String token, Model model) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return "error/not-found";

        BuildStatus status = buildService.getBuildStatus(customer.getId());
        // Without a status there is nothing to show, so the user goes back to the detail page.
        if (status == null) return "redirect:/c/" + token;

        model.addAttribute("customer", customer);
        model.addAttribute("token", token);
        return "customer/building";
    }

    /**
     * Returns the state name, action and log as JSON; an unknown token and a customer without a
     * status both give 404, so a client cannot tell these cases apart.
     */
    @GetMapping("/{token}/build-status")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> buildStatus(@PathVariable String token) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return ResponseEntity.notFound().build();

        BuildStatus status = buildService.getBuildStatus(customer.getId());
        if (status == null) return ResponseEntity.notFound().build();

        Map<String, Object> response = new HashMap<>();
        response.put("state", status.getState().name());
        response.put("action", status.getAction());
        response.put("log", status.getLog());
        return ResponseEntity.ok(response);
    }

    /**
     * Same listing as the detail page builds, returned as JSON.
     */
    @GetMapping("/{token}/output-files")
    @ResponseBody
    public ResponseEntity<List<String>> outputFiles(@PathVariable String token) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return ResponseEntity.notFound().build();

        String outputPath = customerService.getCustomerOutputPath(customer.getId());
        File outputDir = new File(outputPath);
        List<String> files = new ArrayList<>();
        if (outputDir.exists() && outputDir.isDirectory()) {
            File[] fileList = outputDir.listFiles(File::isFile);
            if (fileList != null) {
                for (File f : fileList) files.add(f.getName());
            }
        }
        return ResponseEntity.ok(files);
    }

    @GetMapping("/{token}/download/all.zip")
    public ResponseEntity<?> downloadAll(@PathVariable String token) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return ResponseEntity.notFound().build();

        String outputPath = customerService.getCustomerOutputPath(customer.getId());
        File outputDir = new File(outputPath);
        String version = customer.getVersion();
        // Only these fixed names are zipped, and only those that exist as plain files; for
        // example, version "9.2" looks for StdWebService-9.2.jar and
        // JDENordenoOverrideServicesConstants-9.2.jar among others.
        String[] knownFiles = {
                "jde-lib-wrapped-" + version + ".jar",
                "StdWebService-" + version + ".jar",
                "service-constants.properties",
                "JDENordenoOverrideServicesConstants-" + version + ".jar",
                "build.log"
        };

        List<File> filesToZip = new ArrayList<>();
        for (String name : knownFiles) {
            File f = new File(outputDir, name);
            if (f.exists() && f.isFile()) {
                filesToZip.add(f);
            }
        }

        // When none exist, the status is 200 with a JSON error body rather than an error status,
        // so callers must inspect the content type or the body.
        if (filesToZip.isEmpty()) {
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(Collections.singletonMap("error", "No output files available for download."));
        }

        try {
            // The zip is written to a temporary file first; on a write failure the file is deleted
            // and the exception is rethrown so the outer catch returns 500.
            File zipFile = File.createTempFile("output-all-", ".zip");

            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                for (File f : filesToZip) {
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    Files.copy(f.toPath(), zos);
                    zos.closeEntry();
                }
            } catch (IOException e) {
                zipFile.delete();
                throw e;
            }

            // The length is read after try-with-resources has closed the zip stream, so it covers
            // the finished archive including its central directory.
            long zipSize = zipFile.length();
            // Opened this way, the temporary zip is deleted once the response has read it
            InputStreamResource resource = new InputStreamResource(
                    Files.newInputStream(zipFile.toPath(), StandardOpenOption.DELETE_ON_CLOSE));
            // Every character outside letters, digits, underscore and hyphen becomes an
            // underscore, which also keeps quotes out of the header; "Acme Corp." gives
            // "Acme_Corp_-output.zip".
            String zipName = customer.getName().replaceAll("[^a-zA-Z0-9_-]", "_") + "-output.zip";
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + zipName + "\"")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .contentLength(zipSize)
                    .body(resource);
        } catch (IOException e) {
            return ResponseEntity.internalServerError().build();
        }
    }

    @PostMapping("/{token}/create-license")
    public String createLicense(@PathVariable String token,
                                @RequestParam String codCliente,
                                @RequestParam String fechaVencimiento) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return "error/not-found";

        // codCliente and fechaVencimiento are passed to LicenseService as received, and generation
        // is only started before the redirect.
        licenseService.startLicenseGeneration(customer.getId(), codCliente, fechaVencimiento);
        return "redirect:/c/" + token + "/licensing";
    }

    @GetMapping("/{token}/licensing")
    public String licensing(@PathVariable String token, Model model) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return "error/not-found";

        // License progress is reported with the same BuildStatus type as builds; without one, the
        // user returns to the detail page.
        BuildStatus status = licenseService.getLicenseStatus(customer.getId());
        if (status == null) return "redirect:/c/" + token;

        model.addAttribute("customer", customer);
        model.addAttribute("token", token);
        return "customer/licensing";
    }

    /**
     * Mirrors build-status for license generation, with the same 404 rules and the same JSON keys.
     */
    @GetMapping("/{token}/license-status")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> licenseStatus(@PathVariable String token) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return ResponseEntity.notFound().build();

        BuildStatus status = licenseService.getLicenseStatus(customer.getId());
        if (status == null) return ResponseEntity.notFound().build();

        Map<String, Object> response = new HashMap<>();
        response.put("state", status.getState().name());
        response.put("action", status.getAction());
        response.put("log", status.getLog());
        return ResponseEntity.ok(response);
    }

    @GetMapping("/{token}/download/workspace.zip")
    public ResponseEntity<Resource> downloadWorkspace(@PathVariable String token) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return ResponseEntity.notFound().build();

        String workspacePath = customerService.getCustomerWorkspacePath(customer.getId());
        File workspaceDir = new File(workspacePath);
        if (!workspaceDir.exists() || !workspaceDir.isDirectory()) {
            return ResponseEntity.notFound().build();
        }

        try {
            File zipFile = File.createTempFile("workspace-", ".zip");

            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
                Path sourcePath = workspaceDir.toPath();
                // Walks the whole workspace tree and writes every file and subdirectory under the
                // single top folder "StdWebServiceWorkspace/", so unzipping produces one folder.
                Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // For a file src/A.java under the workspace root, the entry becomes
                        // "StdWebServiceWorkspace/src/A.java".
                        String entryName = "StdWebServiceWorkspace/" + sourcePath.relativize(file).toString();
                        zos.putNextEntry(new ZipEntry(entryName));
                        Files.copy(file, zos);
                        zos.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        // The root itself gets no entry, because the prefix already stands for it;
                        // each subdirectory gets an entry ending in "/", so empty directories
                        // survive in the archive.
                        if (!dir.equals(sourcePath)) {
                            String entryName = "StdWebServiceWorkspace/" + sourcePath.relativize(dir).toString() + "/";
                            zos.putNextEntry(new ZipEntry(entryName));
                            zos.closeEntry();
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                zipFile.delete();
                throw e;
            }

            long zipSize = zipFile.length();
            // Opened this way, the temporary zip is deleted once the response has read it
            InputStreamResource resource = new InputStreamResource(
                    Files.newInputStream(zipFile.toPath(), StandardOpenOption.DELETE_ON_CLOSE));
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"StdWebServiceWorkspace.zip\"")
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .contentLength(zipSize)
                    .body(resource);
        } catch (IOException e) {
            return ResponseEntity.internalServerError().build();
        }
    }

    @GetMapping("/{token}/download/{fileName}")
    public ResponseEntity<Resource> downloadFile(@PathVariable String token,
                                                  @PathVariable String fileName) {
        Customer customer = customerService.getCustomerByToken(token);
        if (customer == null) return ResponseEntity.notFound().build();

        String outputPath = customerService.getCustomerOutputPath(customer.getId());
        // The output directory is made absolute and normalized so that the containment check below
        // compares like with like.
        Path outputDir = new File(outputPath).toPath().toAbsolutePath().normalize();
        Path target = outputDir.resolve(fileName).normalize();
        // After normalizing, a name such as "../x" leaves the directory and fails startsWith,
        // while "." resolves to the directory itself and is caught by equals; both answer 404.
        if (!target.startsWith(outputDir) || target.equals(outputDir)) {
            return ResponseEntity.notFound().build();
        }
        File file = target.toFile();
        if (!file.exists()) return ResponseEntity.notFound().build();

        FileSystemResource resource = new FileSystemResource(file);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .contentLength(file.length())
                .body(resource);
    }
}
