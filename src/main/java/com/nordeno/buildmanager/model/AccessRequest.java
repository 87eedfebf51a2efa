package com.nordeno.buildmanager.model;

/**
 * A request for access sent from the login page, stored as JSON until the admin approves or
 * rejects it.
 */
public class AccessRequest {

    private String id;
    private String companyName;
    private String email;
    private String status = "PENDING";

    public AccessRequest(String id, String companyName, String email) {
        this.id = id;
        this.companyName = companyName;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }
}
