/*
 * Runs an external license generator jar for a customer on one background thread, records progress
 * in a per-customer BuildStatus, and on success uploads the produced file and stores the license
 * code and expiry on the customer. startLicenseGeneration stores a fresh status in the map before
 * queuing the job, so getLicenseStatus can be polled at once. The job rebuilds a shared working
 * directory, copies key pair files from the classpath into it, starts the jar there with its
 * output merged into the log, waits up to five minutes, then checks the exit code and the expected
 * output file. Statuses stay in memory, one per customer id, and a new run replaces the previous
 * entry.
 */
package com.nordeno.buildmanager.service;

import com.nordeno.buildmanager.config.AppConfig;
import com.nordeno.buildmanager.model.BuildStatus;
import com.nordeno.buildmanager.model.Customer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
public class LicenseService {

    private static final Logger logger = LoggerFactory.getLogger(LicenseService.class);

    private final AppConfig appConfig;
    private final CustomerService customerService;
    private final GitHubUploadService gitHubUploadService;
    /**
     * Keyed by customer id and written on the calling thread while the worker updates the stored
     * BuildStatus objects, hence the concurrent map. No entry is ever removed here.
     */
    private final ConcurrentHashMap<String, BuildStatus> licenseStatuses = new ConcurrentHashMap<>();
    /**
     * One thread: every run recreates the same license-work directory, so runs take turns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public LicenseService(AppConfig appConfig, CustomerService customerService,
                          GitHubUploadService gitHubUploadService) {
        this.appConfig = appConfig;
        this.customerService = customerService;
        this.gitHubUploadService = gitHubUploadService;
    }

    /**
     * Starts license generation asynchronously.
     */
    public void startLicenseGeneration(String customerId, String codCliente, String fechaVencimiento) {
        // Created and stored before the job is queued, so a caller polling right after this method
        // returns sees the run rather than null.
        BuildStatus status = new BuildStatus("license");
        // put replaces any earlier status for this customer, even one whose job is still queued or
        // running. That earlier job keeps writing to its own object, which is no longer reachable
        // through getLicenseStatus.
        licenseStatuses.put(customerId, status);

        executor.submit(() -> {
            // The customer is looked up when the job runs, not when it is queued, so a customer
            // removed in between fails the run here.
            Customer customer = customerService.getCustomer(customerId);
            // A missing customer fails the run before the shared working directory is touched.
            if (customer == null) {
                status.appendLog("ERROR: Customer not found: " + customerId);
                status.setState(BuildStatus.State.FAILED);
                status.setFinishedAt(LocalDateTime.now());
                return;
            }

            try {
                // Recreate the working directory
                File workDir = new File(appConfig.getBuilderDir() + File.separator + "license-work");
                if (workDir.exists()) {
                    deleteRecursively(workDir.toPath());
                }
                // After the old directory is deleted, each run starts from an empty license-work
                // directory under the builder directory.
                workDir.mkdirs();

                // Copy KeyPair files from classpath to working directory
                File keyPairDir = new File(workDir, "KeyPair");
                keyPairDir.mkdirs();
                // The key files are placed under KeyPair inside workDir, the directory the process
                // is started in. A missing classpath resource throws IOException, which fails the
                // run through the outer catch.
                copyClasspathResource("KeyPair/privateKey", new File(keyPairDir, "privateKey"));
                copyClasspathResource("KeyPair/publickey.dat", new File(keyPairDir, "publickey.dat"));
                status.appendLog("KeyPair files copied to working directory.");

                // Build the command
                List<String> command = new ArrayList<>();
                command.add("java");
                command.add("-jar");
                command.add(appConfig.getLicenseJarPath());
                command.add("-codCliente");
                command.add(codCliente);
                command.add("-fechaVencimiento");
                command.add(fechaVencimiento);

                status.appendLog("Generating license for client: " + codCliente);
                status.appendLog("Expiration date: " + fechaVencimiento);
                status.appendLog("Executing: " + String.join(" ", command));
                status.appendLog("-------------------------------------------");
                logger.info("Starting license generation for customer {} (codCliente={})", customerId, codCliente);

                ProcessBuilder pb = new ProcessBuilder(command);
                pb.directory(workDir);
                // Merging stderr into stdout lets the single reader thread below drain everything
                // the child writes, so the child never blocks on a full error pipe.
                pb.redirectErrorStream(true);

                Process process = pb.start();

                // Stream output to log buffer on its own thread, so the five-minute wait below
                // runs even while the child keeps its output open
                Thread outputReader = new Thread(() -> {
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            status.appendLog(line);
                        }
                    } catch (IOException e) {
                        status.appendLog("ERROR: " + e.getMessage());
                    }
                });
                outputReader.start();

                // waitFor returns false when the five minutes run out, instead of blocking until
                // the process exits.
                boolean finished = process.waitFor(5, TimeUnit.MINUTES);
                // -1 stands in for the exit code on timeout, so a timed-out run can never count as
                // success below.
                int exitCode = finished ? process.exitValue() : -1;

                if (!finished) {
                    // Its child processes share the output pipe, so they are stopped too
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    status.appendLog("\nERROR: Process timed out after 5 minutes");
                }
                // Joining the reader puts every output line in the log before the final state is
                // set. After a forced kill the stream reaches end of input, so the join does not
                // hang on a timed-out run.
                outputReader.join();

                boolean success = (exitCode == 0);

                if (success) {
                    // Check that .dat file was generated
                    File datFile = new File(workDir, codCliente + ".dat");
                    if (datFile.exists()) {
                        status.appendLog("License file generated: " + datFile.getName());

                        // Upload to GitHub
                        status.appendLog("Uploading license to GitHub...");
                        // An exception from the upload goes to the outer catch, so the customer
                        // record is only changed after a successful upload.
                        gitHubUploadService.uploadFile(datFile, codCliente + ".dat");
                        status.appendLog("License uploaded to GitHub successfully.");

                        // Update customer with license code and expire date
                        customer.setLicenseCode(codCliente);
                        customer.setLicenseExpireDate(fechaVencimiento);
                        // Saved last, so the stored license code and expiry reflect a file that
                        // was both generated and uploaded.
                        customerService.saveCustomer(customer);
                        status.appendLog("Customer license expiration date updated: " + fechaVencimiento);
                    } else {
                        status.appendLog("ERROR: License file not found: " + datFile.getName());
                        success = false;
                    }
                }

                status.setState(success ? BuildStatus.State.COMPLETED : BuildStatus.State.FAILED);
                status.setFinishedAt(LocalDateTime.now());
                logger.info("License generation {} for customer {}", success ? "completed" : "failed", customerId);

            } catch (Exception e) {
                logger.error("License generation failed for customer {}: {}", customerId, e.getMessage(), e);
                status.appendLog("\nERROR: " + e.getMessage());
                status.setState(BuildStatus.State.FAILED);
                status.setFinishedAt(LocalDateTime.now());
            }
        });
    }

    /**
     * Returns the current license generation status for a customer.
     */
    public BuildStatus getLicenseStatus(String customerId) {
        // Returns null when no run was ever started for this id since the application began,
        // because statuses live only in memory.
        return licenseStatuses.get(customerId);
    }

    /**
     * Copies a classpath resource to a target file.
     */
    private void copyClasspathResource(String resourcePath, File target) throws IOException {
        ClassPathResource resource = new ClassPathResource(resourcePath);
        try (InputStream is = resource.getInputStream()) {
            Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Recursively deletes a directory.
     */
    private void deleteRecursively(Path path) throws IOException {
        // postVisitDirectory runs after all entries of a directory have been visited, so files and
        // subdirectories are deleted before the directory that holds them.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
