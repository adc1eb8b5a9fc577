/*
 * Callbacks an ISRunAuthConfig Load uses to report server detection.
 */
package com.zenletix.auth;

public interface IServerDetected {
    
    void OnDetectedOver();
    
    void OnServerFound(String serverip);
}
