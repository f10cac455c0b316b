/*
 * Holds the status, code and message that Jackson reads from an error body, skipping any other
 * fields.
 */
package com.ixtetra.qbackup.config.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error body that B2 sends with every non-200 response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {
    /**
     * Stays 0 when the body has no status field, since an int cannot be null.
     */
    private int status;
    private String code;
    private String message;

    public ErrorResponse() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
