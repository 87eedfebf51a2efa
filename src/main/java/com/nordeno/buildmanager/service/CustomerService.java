/*
 * Keeps each customer as a directory under the configured customers directory, holding
 * customer.json plus input, output and workspace subfolders. Every lookup, including the ones by
 * token and by email, lists the directories and loads each customer.json through loadCustomer,
 * which skips missing or unreadable files. createCustomer derives a free id from the name, creates
 * the folder layout and then saves the JSON; saveCustomer needs that directory to exist already.
 * listFiles and deleteFile keep their work inside a customer's input folder by comparing
 * normalized paths.
 */
package com.nordeno.buildmanager.service;

import com.nordeno.buildmanager.config.AppConfig;
import com.nordeno.buildmanager.model.Customer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CustomerService {

    private static final Logger logger = LoggerFactory.getLogger(CustomerService.class);
    private static final String CUSTOMER_FILE = "customer.json";

    private final AppConfig appConfig;
    private final Gson gson;

    public CustomerService(AppConfig appConfig) {
        this.appConfig = appConfig;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    public List<Customer> listCustomers() {
        List<Customer> customers = new ArrayList<>();
        File customersDir = new File(appConfig.getCustomersDir());
        if (!customersDir.exists()) {
            // A missing customers directory is created on the first listing and yields an empty
            // list.
            customersDir.mkdirs();
            return customers;
        }

        // Only subdirectories count, and each directory name is taken as the customer id.
        File[] dirs = customersDir.listFiles(File::isDirectory);
        if (dirs == null) return customers;

        for (File dir : dirs) {
            Customer customer = loadCustomer(dir.getName());
            if (customer != null) {
                customers.add(customer);
            }
        }
        return customers;
    }

    public Customer getCustomer(String id) {
        return loadCustomer(id);
    }

    public Customer getCustomerByToken(String token) {
        List<Customer> customers = listCustomers();
        for (Customer customer : customers) {
            // The comparison is exact and scans every customer; a customer whose stored token is
            // null cannot match.
            if (token.equals(customer.getAccessToken())) {
                return customer;
            }
        }
        return null;
    }

    public Customer getCustomerByEmail(String email) {
        List<Customer> customers = listCustomers();
        for (Customer customer : customers) {
            // Emails match ignoring case, and a null email matches nobody.
            if (email != null && email.equalsIgnoreCase(customer.getEmail())) {
                return customer;
            }
        }
        return null;
    }

    public Customer createCustomer(String name, String email, String version) {
        // Lowercases the name, turns each run of other characters into one dash and trims dashes
        // at both ends, so Acme Corp. becomes acme-corp; a name with no letters or digits ends up
        // as customer.
        String slug = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (slug.isEmpty()) {
            slug = "customer";
        }
        // A name that slugs to a taken id gets a numbered one, so no customer is overwritten
        String id = slug;
        // Tries acme-corp, then acme-corp-2, acme-corp-3 and so on, until no folder of that name
        // exists.
        for (int n = 2; new File(getCustomerBasePath(id)).exists(); n++) {
            id = slug + "-" + n;
        }
        String accessToken = UUID.randomUUID().toString();
        Customer customer = new Customer(id, name, email, version, accessToken);

        String basePath = getCustomerBasePath(id);

        // Create directory structure
        new File(basePath + "/input/JDBC_Vendor_Drivers").mkdirs();
        new File(basePath + "/input/system/Classes").mkdirs();
        new File(basePath + "/input/system/JAS").mkdirs();
        new File(basePath + "/input/system/WS").mkdirs();
        new File(basePath + "/output").mkdirs();
        new File(basePath + "/workspace").mkdirs();

        saveCustomer(customer);
        logger.info("Customer created: {}", id);
        return customer;
    }

    public void deleteCustomer(String id) throws IOException {
        String basePath = getCustomerBasePath(id);
        File dir = new File(basePath);
        if (dir.exists()) {
            // Files are deleted as they are visited, and each directory only after its contents,
            // so every directory is empty when removed; a failure stops the walk and leaves part
            // of the tree in place.
            Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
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
            logger.info("Customer deleted: {}", id);
        }
    }

    public void saveCustomer(Customer customer) {
        String path = getCustomerBasePath(customer.getId()) + "/" + CUSTOMER_FILE;
        // Overwrites customer.json whole; a failed write is rethrown unchecked, so callers such as
        // the build task see it.
        try (FileWriter writer = new FileWriter(path)) {
            gson.toJson(customer, writer);
        } catch (IOException e) {
            logger.error("Error saving customer {}: {}", customer.getId(), e.getMessage());
            throw new UncheckedIOException(e);
        }
    }

    public String getCustomerBasePath(String id) {
        return appConfig.getCustomersDir() + File.separator + id;
    }

    public String getCustomerInputPath(String id) {
        return getCustomerBasePath(id) + File.separator + "input";
    }

    public String getCustomerOutputPath(String id) {
        return getCustomerBasePath(id) + File.separator + "output";
    }

    public String getCustomerWorkspacePath(String id) {
        return getCustomerBasePath(id) + File.separator + "workspace";
    }

    public List<String> listFiles(String customerId, String category) {
        List<String> files = new ArrayList<>();
        // The category is resolved against the absolute, normalized input folder and must stay
        // inside it, so ../output gives an empty list while system/WS lists that folder.
        Path baseDir = Paths.get(getCustomerInputPath(customerId)).toAbsolutePath().normalize();
        Path dirPath = baseDir.resolve(category).normalize();
        if (!dirPath.startsWith(baseDir)) {
            return files;
        }
        File dir = dirPath.toFile();
        if (dir.exists() && dir.isDirectory()) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (File f : fileList) {
                    // Returns names only, for files and subfolders alike, in the order listFiles
                    // gives them.
                    files.add(f.getName());
                }
            }
        }
        return files;
    }

    public void deleteFile(String customerId, String category, String fileName) throws IOException {
        Path baseDir = Paths.get(getCustomerInputPath(customerId)).toAbsolutePath().normalize();
        Path filePath = baseDir.resolve(category).resolve(fileName).normalize();
        // Rejects any path outside the input folder as well as the input folder itself; for
        // example, category system with file ../.. normalizes to the customer folder and throws.
        if (!filePath.startsWith(baseDir) || filePath.equals(baseDir)) {
            throw new IOException("Invalid file path: " + category + "/" + fileName);
        }
        // A missing file is not an error, but a non-empty directory makes Files throw.
        Files.deleteIfExists(filePath);
        logger.info("Deleted file: {}", filePath);
    }

    private Customer loadCustomer(String id) {
        String path = getCustomerBasePath(id) + "/" + CUSTOMER_FILE;
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (FileReader reader = new FileReader(file)) {
            Customer customer = gson.fromJson(reader, Customer.class);
            if (customer == null) {
                logger.warn("Empty or invalid customer.json for id: {}", id);
                return null;
            }
            // The directory name overrides any id stored in the JSON, so a copied or renamed
            // folder loads under its own name.
            customer.setId(id);
            return customer;
        } catch (Exception e) {
            logger.error("Error loading customer {}: {}", id, e.getMessage());
            return null;
        }
    }
}
