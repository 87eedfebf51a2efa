/*
 * Holds one customer's record: the identity and contact fields and the access token set at
 * construction, plus build and license state filled in later through setters. Every field is a
 * String, so a JSON mapper can write and read it without type adapters; the last build time is
 * turned into text as it is set.
 */
package com.nordeno.buildmanager.model;

import java.time.LocalDateTime;

/**
 * A customer as stored in its customer.json. The last build time is kept as text, because Gson
 * cannot reflect into java.time on Java 17.
 */
public class Customer {

    private String id;
    private String name;
    private String email;
    private String version;
    private String accessToken;
    private String status;
    /**
     * Text from LocalDateTime.toString, in ISO-8601 form; null until setLastBuildAt is first
     * called.
     */
    private String lastBuildAt;
    private String ptf;
    private String licenseCode;
    private String licenseExpireDate;

    public Customer(String id, String name, String email, String version, String accessToken) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.version = version;
        this.accessToken = accessToken;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getVersion() {
        return version;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastBuildAt() {
        return lastBuildAt;
    }

    /**
     * Takes a LocalDateTime but keeps only its toString, so getLastBuildAt returns text; a null
     * argument throws NullPointerException.
     */
    public void setLastBuildAt(LocalDateTime lastBuildAt) {
        this.lastBuildAt = lastBuildAt.toString();
    }

    public String getPtf() {
        return ptf;
    }

    public void setPtf(String ptf) {
        this.ptf = ptf;
    }

    public String getLicenseCode() {
        return licenseCode;
    }

    public void setLicenseCode(String licenseCode) {
        this.licenseCode = licenseCode;
    }

    public String getLicenseExpireDate() {
        return licenseExpireDate;
    }

    public void setLicenseExpireDate(String licenseExpireDate) {
        this.licenseExpireDate = licenseExpireDate;
    }
}
