/*
 * Creates or overwrites a file in a GitHub repository through the REST contents API. The
 * repository and API address come from properties, and the token comes from AppConfig. uploadFile
 * first GETs the path to learn whether the file exists, then PUTs the Base64 bytes, adding the sha
 * when it does. request adds the shared headers to both calls.
 */
package com.nordeno.buildmanager.service;

import com.nordeno.buildmanager.config.AppConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Puts a file into the license repository through GitHub's contents API.
 */
@Service
public class GitHubUploadService {

    private static final Logger logger = LoggerFactory.getLogger(GitHubUploadService.class);

    private final AppConfig appConfig;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final Gson gson = new Gson();

    @Value("${app.github-api-url:https://api.github.com}")
    private String apiUrl;

    @Value("${app.github-repo:nordeno/licenses}")
    private String repo;

    public GitHubUploadService(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    public void uploadFile(File file, String name) throws IOException, InterruptedException {
        String url = apiUrl + "/repos/" + repo + "/contents/" + name;

        // Replacing an existing file needs its current sha
        HttpResponse<String> existing = httpClient.send(request(url).GET().build(),
                HttpResponse.BodyHandlers.ofString());

        JsonObject body = new JsonObject();
        body.addProperty("message", "License " + name);
        body.addProperty("content", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        // Only a 200 on the GET counts as an existing file; any other status, such as 404, sends
        // the PUT without a sha, which creates the file.
        if (existing.statusCode() == 200) {
            body.addProperty("sha", gson.fromJson(existing.body(), JsonObject.class).get("sha").getAsString());
        }

        HttpResponse<String> response = httpClient.send(
                request(url).PUT(HttpRequest.BodyPublishers.ofString(gson.toJson(body))).build(),
                HttpResponse.BodyHandlers.ofString());
        // Integer division groups the 2xx range: 200 and 201 give 2 and pass, while 422 gives 4
        // and throws with the response body.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("GitHub upload failed (HTTP " + response.statusCode() + "): " + response.body());
        }
        logger.info("Uploaded {} to {}", name, repo);
    }

    private HttpRequest.Builder request(String url) {
        // Both requests carry the token as a Bearer header, and the Accept value asks for GitHub's
        // JSON media type, so the GET body is JSON holding the sha.
        return HttpRequest.newBuilder(URI.create(url))
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + appConfig.getGithubToken());
    }
}
