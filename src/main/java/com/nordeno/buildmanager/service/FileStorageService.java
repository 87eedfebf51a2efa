/*
 * Copies customer files into and out of one build directory named in AppConfig, using
 * CustomerService for each customer's input and output folders. Uploads land under the input
 * folder. copyInputToBuildDir mirrors that folder into the build directory after emptying it, so
 * only one customer's files sit there at a time. The other two methods carry results back: the
 * named files from build/output, and the folders under build/sbfjars.
 */
package com.nordeno.buildmanager.service;

import com.nordeno.buildmanager.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Moves files between the customer's folders and the shared build directory.
 */
@Service
public class FileStorageService {

    private static final Logger logger = LoggerFactory.getLogger(FileStorageService.class);

    private final AppConfig appConfig;
    private final CustomerService customerService;

    public FileStorageService(AppConfig appConfig, CustomerService customerService) {
        this.appConfig = appConfig;
        this.customerService = customerService;
    }

    public void storeFile(String customerId, String category, MultipartFile file) throws IOException {
        Path baseDir = Paths.get(customerService.getCustomerInputPath(customerId)).toAbsolutePath().normalize();
        Path target = baseDir.resolve(category).resolve(file.getOriginalFilename()).normalize();
        // Normalizing removes .. segments, so a category or file name such as ../x that climbs out
        // of baseDir fails startsWith; a path that collapses to baseDir itself is refused too.
        if (!target.startsWith(baseDir) || target.equals(baseDir)) {
            throw new IOException("Invalid file path: " + category + "/" + file.getOriginalFilename());
        }
        Files.createDirectories(target.getParent());
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        logger.info("Stored file: {}", target);
    }

    public void copyInputToBuildDir(String customerId) throws IOException {
        Path buildDir = Paths.get(appConfig.getBuildDir());
        // Deleting first keeps a previous customer's files out of this build.
        FileSystemUtils.deleteRecursively(buildDir);
        Files.createDirectories(buildDir);
        FileSystemUtils.copyRecursively(Paths.get(customerService.getCustomerInputPath(customerId)), buildDir);

        Path settings = Paths.get(appConfig.getMavenSettings());
        // The Maven settings file is optional; without it the build directory gets no
        // settings.xml.
        if (Files.exists(settings)) {
            Files.copy(settings, buildDir.resolve("settings.xml"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void copyOutputToCustomer(String customerId, String version) throws IOException {
        Path source = Paths.get(appConfig.getBuildDir(), "output");
        Path target = Paths.get(customerService.getCustomerOutputPath(customerId));
        Files.createDirectories(target);
        // Only these names are copied back, and the versioned ones must match exactly: version
        // 7.1.0 gives jde-lib-wrapped-7.1.0.jar. A name absent from output is skipped without
        // error.
        String[] knownFiles = {"jde-lib-wrapped-" + version + ".jar", "StdWebService-" + version + ".jar",
                "service-constants.properties", "JDENordenoOverrideServicesConstants-" + version + ".jar", "build.log"};
        for (String name : knownFiles) {
            if (Files.isRegularFile(source.resolve(name))) {
                Files.copy(source.resolve(name), target.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public void copySbfjarsFoldersToCustomer(String customerId) throws IOException {
        File[] folders = new File(appConfig.getBuildDir(), "sbfjars").listFiles(File::isDirectory);
        // listFiles returns null when sbfjars is missing or not a directory, and then nothing is
        // copied.
        if (folders == null) return;
        Path wsDir = Paths.get(customerService.getCustomerInputPath(customerId), "system", "WS");
        for (File folder : folders) {
            Path target = wsDir.resolve(folder.getName());
            // Each folder replaces its namesake under the customer's system/WS input folder
            // wholesale, so files left out of the new copy do not linger.
            FileSystemUtils.deleteRecursively(target);
            FileSystemUtils.copyRecursively(folder.toPath(), target);
        }
    }
}
