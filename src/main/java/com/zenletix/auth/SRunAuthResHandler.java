package com.zenletix.auth;

/**
 * Receives the outcome of an auth request. Both outcomes carry the action type
 * (SRunConst.SRunAuthActionTypeLogin or Logout) and detail text.
 */
public interface SRunAuthResHandler {
    void OnAuthSuccess(int actionType, String errorDetail);
    void OnAuthFailure(int actionType, String errorDetail);
}
