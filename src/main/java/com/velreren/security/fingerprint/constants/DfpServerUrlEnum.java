package com.velreren.security.fingerprint.constants;

/**
 * The DFP servers, by host (the request code adds the scheme and path).
 */
public enum DfpServerUrlEnum {
    DEFAULT("dfp.example"),
    INTERNATIONAL("dfp-intl.example"),
    SHUMEI("dfp-sm.example");

    private final String host;

    DfpServerUrlEnum(String host) {
        this.host = host;
    }

    public String getServerUrl() {
        return host;
    }
}
