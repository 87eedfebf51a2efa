/*
 * Runs the external builder jar for one customer at a time and tracks its progress in memory.
 * startBuild records a BuildStatus keyed by customer id and queues a task. The task copies inputs
 * through FileStorageService, launches the builder, streams its output into the status log and, on
 * success, copies results back according to the action code. It then saves the customer's build
 * result and any PTF found in the log through CustomerService. getBuildStatus reads only the
 * in-memory map, which keeps just the latest build per customer.
 */
package com.nordeno.buildmanager.service;

import com.nordeno.buildmanager.config.AppConfig;
import com.nordeno.buildmanager.model.BuildStatus;
import com.nordeno.buildmanager.model.Customer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BuildService {

    private static final Logger logger = LoggerFactory.getLogger(BuildService.class);
    /**
     * Captures the text between the brackets after PTF:, so a log line PTF:[A12] yields A12; the
     * character class stops at the first closing bracket.
     */
    private static final Pattern PTF_PATTERN = Pattern.compile("PTF:\\[([^]]+)]");

    private final AppConfig appConfig;
    private final CustomerService customerService;
    private final FileStorageService fileStorageService;
    /**
     * A concurrent map, because request threads add entries while other callers read them.
     */
    private final ConcurrentHashMap<String, BuildStatus> buildStatuses = new ConcurrentHashMap<>();
    // Builds share app.build-dir, which each one empties first, so they run one at a time
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public BuildService(AppConfig appConfig, CustomerService customerService,
                        FileStorageService fileStorageService) {
        this.appConfig = appConfig;
        this.customerService = customerService;
        this.fileStorageService = fileStorageService;
    }

    public void startBuild(String customerId, String action) {
        BuildStatus status = new BuildStatus(action);
        // The status is registered before the task is queued, so getBuildStatus returns it at
        // once, even while an earlier build still holds the executor; it replaces any previous
        // status for this customer.
        buildStatuses.put(customerId, status);

        executor.submit(() -> {
            // The customer is loaded when the task runs, not when it is queued, so changes saved
            // in between are seen.
            Customer customer = customerService.getCustomer(customerId);
            if (customer == null) {
                status.appendLog("ERROR: Customer not found: " + customerId);
                status.setState(BuildStatus.State.FAILED);
                status.setFinishedAt(LocalDateTime.now());
                return;
            }

            try {
                // Copy input files to build directory
                status.appendLog("Copying input files to build directory...");
                fileStorageService.copyInputToBuildDir(customerId);

                // Build the command
                List<String> command = buildCommand(customer, customerId, action);
                status.appendLog("Executing: " + String.join(" ", command));
                status.appendLog("-------------------------------------------");

                logger.info("Starting build for customer {} with action {}", customerId, action);

                ProcessBuilder pb = new ProcessBuilder(command);
                // Merging stderr into stdout lets a single reader thread capture all builder
                // output in order.
                pb.redirectErrorStream(true);

                Process process = pb.start();

                // Stream output on its own thread, so the timeout below runs even while the builder
                // keeps its output open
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

                boolean finished = process.waitFor(30, TimeUnit.MINUTES);
                // A timed-out process gets exit code -1, so it counts as failed below.
                int exitCode = finished ? process.exitValue() : -1;

                if (!finished) {
                    // Its child processes share the output pipe, so they are stopped too
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    status.appendLog("\nERROR: Process timed out after 30 minutes");
                }
                // Joining after the process has ended or been killed makes the log complete before
                // it is searched for a PTF.
                outputReader.join();

                boolean success = (exitCode == 0);

                // Every successful action except 4 copies the build output into the customer's
                // directory for the customer's version.
                if (success && !"4".equals(action)) {
                    fileStorageService.copyOutputToCustomer(customerId, customer.getVersion());
                    status.appendLog("Output files copied to customer directory.");
                }

                // Save expanded WS folders for actions 2 and 3
                if (success && ("2".equals(action) || "3".equals(action))) {
                    fileStorageService.copySbfjarsFoldersToCustomer(customerId);
                    status.appendLog("Expanded WS folders saved to customer directory.");
                }

                // Extract the last PTF from the build log
                if (success && ("1".equals(action) || "3".equals(action))) {
                    Matcher ptfMatcher = PTF_PATTERN.matcher(status.getLog());
                    String ptf = null;
                    // Each match overwrites the previous one, so the last PTF in the log wins:
                    // with PTF:[A1] followed later by PTF:[B2], B2 is stored.
                    while (ptfMatcher.find()) {
                        ptf = ptfMatcher.group(1);
                    }
                    // Without a match, the customer keeps the PTF it already had.
                    if (ptf != null) {
                        customer.setPtf(ptf);
                        logger.info("PTF detected for customer {}: {}", customerId, ptf);
                    }
                }

                customer.setStatus(success ? "BUILD_OK" : "BUILD_FAILED");
                customer.setLastBuildAt(LocalDateTime.now());
                // Writes customer.json, persisting the status, the timestamp and any new PTF
                // together.
                customerService.saveCustomer(customer);

                status.setState(success ? BuildStatus.State.COMPLETED : BuildStatus.State.FAILED);
                status.setFinishedAt(LocalDateTime.now());

                logger.info("Build {} for customer {}",
                        success ? "completed" : "failed", customerId);

            } catch (Exception e) {
                // Any failure after the customer was found ends here, such as a copy error or a
                // process that fails to start; customer is non-null because the not-found case
                // returned earlier.
                logger.error("Build failed for customer {}: {}", customerId, e.getMessage(), e);
                status.appendLog("\nERROR: " + e.getMessage());
                status.setState(BuildStatus.State.FAILED);
                status.setFinishedAt(LocalDateTime.now());

                customer.setStatus("BUILD_FAILED");
                customer.setLastBuildAt(LocalDateTime.now());
                customerService.saveCustomer(customer);
            }
        });
    }

    public BuildStatus getBuildStatus(String customerId) {
        return buildStatuses.get(customerId);
    }

    /**
     * Assembles the builder's argument list. Paths come from the customer's folders and the app
     * config, the action code and the customer's version are passed through as given, and -c is
     * always N.
     */
    private List<String> buildCommand(Customer customer, String customerId, String action) {
        String inputPath = customerService.getCustomerInputPath(customerId);
        String workspacePath = customerService.getCustomerWorkspacePath(customerId);

        List<String> command = new ArrayList<>();
        command.add("java");
        command.add("-jar");
        command.add(appConfig.getBuilderJarPath());
        command.add("-a");
        command.add(action);
        command.add("-i");
        command.add(inputPath);
        command.add("-j");
        command.add(inputPath + "/JDBC_Vendor_Drivers");
        command.add("-r");
        command.add(appConfig.getMavenRepo());
        command.add("-o");
        command.add(customer.getVersion());
        command.add("-s");
        command.add(appConfig.getBuildDir() + File.separator + "settings.xml");
        command.add("-c");
        command.add("N");
        command.add("-w");
        command.add(workspacePath);

        return command;
    }
}
