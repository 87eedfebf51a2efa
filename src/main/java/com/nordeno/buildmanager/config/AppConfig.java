/*
 * Holds the application's file locations, artifact versions and repository address, read from
 * app.* properties at startup, and builds the two JAR paths that the downloaders write to and
 * check. A property with no default after the colon must be set, or the context fails to start.
 */
package com.nordeno.buildmanager.config;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppConfig {

    @Value("${app.customers-dir}")
    private String customersDir;

    @Value("${app.build-dir}")
    private String buildDir;

    @Value("${app.maven-repo}")
    private String mavenRepo;

    @Value("${app.maven-settings}")
    private String mavenSettings;

    @Value("${app.builder-dir:/app}")
    private String builderDir;

    @Value("${app.builder-version:1.2.0}")
    private String builderVersion;

    @Value("${app.builder-repo-url:https://artifacts.example/artifactory/libs-release-local}")
    private String builderRepoUrl;

    @Value("${app.license-jar-version:1.0.0}")
    private String licenseJarVersion;

    @Value("${app.github-token:}")
    private String githubToken;

    @Value("${app.base-url}")
    private String baseUrl;

    public String getCustomersDir() {
        return customersDir;
    }

    public String getBuildDir() {
        return buildDir;
    }

    public String getMavenRepo() {
        return mavenRepo;
    }

    public String getMavenSettings() {
        return mavenSettings;
    }

    /**
     * Joins the builder directory, the fixed file prefix and the version. With the defaults on a
     * Unix host this gives /app/jd-create-jar-files-1.2.0.jar, the file BuilderJarDownloader keeps
     * current.
     */
    public String getBuilderJarPath() {
        return builderDir + File.separator + "jd-create-jar-files-" + builderVersion + ".jar";
    }

    public String getBuilderDir() {
        return builderDir;
    }

    public String getBuilderVersion() {
        return builderVersion;
    }

    public String getBuilderRepoUrl() {
        return builderRepoUrl;
    }

    public String getLicenseJarVersion() {
        return licenseJarVersion;
    }

    /**
     * Uses the same directory and layout as the builder JAR but the license version, so changing
     * app.license-jar-version points both the local check and the download at a differently named
     * file.
     */
    public String getLicenseJarPath() {
        return builderDir + File.separator + "jde-create-license-" + licenseJarVersion + ".jar";
    }

    public String getGithubToken() {
        return githubToken;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
