package com.nordeno.buildmanager.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Reads a license file from the license repository. It is made with new, so the repository's
 * address comes from the system properties app.github-api-url and app.github-repo.
 */
public class Licenciador {

    public String getLicense(String code) {
        String url = System.getProperty("app.github-api-url", "https://api.github.com")
                + "/repos/" + System.getProperty("app.github-repo", "nordeno/licenses")
                + "/contents/" + code + ".dat";
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/vnd.github.raw").build(),
                    HttpResponse.BodyHandlers.ofString());
            return response.statusCode() == 200 ? response.body().trim() : "No Contents";
        } catch (Exception e) {
            return "No Contents";
        }
    }
}
