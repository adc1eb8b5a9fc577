package com.zenletix.auth;

/**
 * Receives the outcome of an auth request. Both outcomes carry a code and detail text.
 */
public interface SRunAuthResHandler {
    void OnAuthSuccess(int errorcode, String errorDetail);
    void OnAuthFailure(int errorcode, String errorDetail);
}
