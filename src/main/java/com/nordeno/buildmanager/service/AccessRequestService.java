/*
 * Stores access requests as one pretty-printed JSON file each, named by request id, in an
 * access-requests folder under the configured customers directory. createRequest writes a file,
 * and listPendingRequests reads every JSON file there and keeps those whose status is PENDING.
 * getRequest and deleteRequest reach a single file through resolveRequestFile. A read failure is
 * logged and then skipped or turned into null, while a failed write is rethrown as
 * UncheckedIOException.
 */
package com.nordeno.buildmanager.service;

import com.nordeno.buildmanager.config.AppConfig;
import com.nordeno.buildmanager.model.AccessRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AccessRequestService {

    private static final Logger logger = LoggerFactory.getLogger(AccessRequestService.class);
    private static final String REQUESTS_DIR = "access-requests";
    private final AppConfig appConfig;
    private final Gson gson;

    public AccessRequestService(AppConfig appConfig) {
        this.appConfig = appConfig;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
    }

    private String getRequestsDir() {
        return appConfig.getCustomersDir() + File.separator + REQUESTS_DIR;
    }

    public AccessRequest createRequest(String companyName, String email) {
        // The id is the first eight characters of a random UUID string, so a UUID starting
        // 3f2a9c1e- yields 3f2a9c1e, which also names the file.
        String id = UUID.randomUUID().toString().substring(0, 8);
        AccessRequest request = new AccessRequest(id, companyName, email);

        File dir = new File(getRequestsDir());
        // The folder may not exist before the first request; mkdirs creates it and any parents,
        // and does nothing when it is already there.
        dir.mkdirs();

        String path = getRequestsDir() + File.separator + id + ".json";
        try (FileWriter writer = new FileWriter(path)) {
            gson.toJson(request, writer);
        } catch (IOException e) {
            logger.error("Error saving access request: {}", e.getMessage());
            throw new UncheckedIOException(e);
        }

        logger.info("New access request from '{}' ({})", companyName, email);
        return request;
    }

    public List<AccessRequest> listPendingRequests() {
        List<AccessRequest> requests = new ArrayList<>();
        File dir = new File(getRequestsDir());
        if (!dir.exists()) return requests;

        // listFiles returns null when the directory cannot be read, which the next line handles.
        File[] files = dir.listFiles(f -> f.getName().endsWith(".json"));
        if (files == null) return requests;

        for (File file : files) {
            try (FileReader reader = new FileReader(file)) {
                AccessRequest req = gson.fromJson(reader, AccessRequest.class);
                if (req != null && "PENDING".equals(req.getStatus())) {
                    requests.add(req);
                }
            } catch (Exception e) {
                logger.error("Error loading access request {}: {}", file.getName(), e.getMessage());
            }
        }
        return requests;
    }

    /**
     * Returns null unless the normalized path sits directly in the requests folder, so an id such
     * as ../x or a/b, which resolves outside it or deeper, is rejected.
     */
    private File resolveRequestFile(String id) {
        Path baseDir = Paths.get(getRequestsDir()).toAbsolutePath().normalize();
        Path filePath = baseDir.resolve(id + ".json").normalize();
        if (!baseDir.equals(filePath.getParent())) {
            return null;
        }
        return filePath.toFile();
    }

    public AccessRequest getRequest(String id) {
        File file = resolveRequestFile(id);
        if (file == null || !file.exists()) return null;
        try (FileReader reader = new FileReader(file)) {
            return gson.fromJson(reader, AccessRequest.class);
        } catch (Exception e) {
            logger.error("Error loading access request {}: {}", id, e.getMessage());
            return null;
        }
    }

    /**
     * Does nothing when the id is rejected or has no file.
     */
    public void deleteRequest(String id) {
        File file = resolveRequestFile(id);
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
