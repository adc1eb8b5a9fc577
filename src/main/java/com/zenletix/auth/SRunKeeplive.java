/*
 * Background thread that keeps an auth session alive by sending a UDP packet about every 50
 * seconds, built by the native SRunAuthIntf helpers: a UID packet on the gateway port for gateway
 * auth, or an account-and-MAC packet on the portal port for portal auth. The loop runs one-second
 * passes until stopKeeplive sets its flag, ThreadDeath is caught or the network stays unreachable,
 * then reports OnKeepliveStop; each successful send reports OnKeepliveSend.
 */
package com.zenletix.auth;

import com.google.code.microlog4android.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SRunKeeplive extends Thread {

	public interface SRunKeepliveCallback {
		public void OnKeepliveSend();
		public void OnKeepliveStop();
    }
	
    /**
     * Set by another thread through stopKeeplive and read after every pass, so the thread ends
     * once the pass in progress finishes.
     */
    volatile Boolean StopKeeplive = false;
    String KeepliveServer;
    String UID;
    String MACAddr;
    String Account;
    int AuthType;
    int KeepliveCount;
    byte[] KeepliveData;
    /**
     * Pass counter; a send happens when its value modulo 50 equals the start delay.
     */
    long KepliveTime = 0;
    /**
     * Only the first 10 errors are logged, so a long outage cannot flood the log.
     */
    long m_nKeepliveSendErrorCount = 0;
    private Logger logger = null;
    
    SRunKeepliveCallback callback;

    public SRunKeeplive(String server, String account, String uid, String mac, int type, Logger log, SRunKeepliveCallback callback) {
        this.KeepliveServer = server;
        this.Account = account;
        this.UID = uid;
        this.MACAddr = mac;
        this.AuthType = type;
        
        this.KeepliveCount = 0;
        
        this.logger = log;
        
        this.callback = callback;
    }
    
    public void stopKeeplive(String stopRes) {
    	
    	
    	if (null != logger) logger.info("auth module stop keeplive:" + stopRes);
    	
        StopKeeplive = true;
    }
    
    @Override
    public void run() {
    	// Start delay in passes is 3 for gateway and 10 for portal, so portal sends at ticks 10,
    	// 60, 110 and gateway at 3, 53, 103.
    	int nDelaySeconds = 3;
    	int ErrorNetUnreachCount = 0;
    	
    	if (SRunConst.SRunAuthTypePortal == AuthType) {
    		nDelaySeconds = 10;
    	}
    	
        while (true) {
            DatagramSocket dSocket = null;
            try {
            	// one keeplive packet every 50 seconds
            	if (KepliveTime % 50 == nDelaySeconds) {
                    dSocket = new DatagramSocket();
                    InetAddress address = InetAddress.getByName(KeepliveServer);
                    
                    DatagramPacket dPacket = null;
                    String keepliveInfo = "";
                    
                    if (SRunConst.SRunAuthTypeGateway == AuthType) {
                    	keepliveInfo = "send keeplive: " + UID;
                    	
                    	// Only the first SRunAuthGatewayKeepliveDataLen bytes are sent;
                    	// DatagramPacket rejects an array shorter than that.
                    	dPacket = new DatagramPacket(SRunAuthIntf.getStdKeeplivePacket(this.UID),
                    			                     SRunConst.SRunAuthGatewayKeepliveDataLen,
                    			                     address, SRunConst.SRunAuthGatewayKeeplivePort);
                    	
                    } else if (SRunConst.SRunAuthTypePortal == AuthType) {
                    	// Until a send succeeds, the portal packet carries the literal
                    	// CHECK_VERSION instead of the account.
                    	if (KeepliveCount == 0) {
                    		keepliveInfo = "send keeplive: CHECK_VERSION";
                    		dPacket = new DatagramPacket(SRunAuthIntf.getKeeplivePacket("CHECK_VERSION", this.MACAddr),
                                    SRunConst.SRunAuthPortalKeepliveDataLen,
                                    address, SRunConst.SRunAuthPortalKeeplivePort);
                    	} else {
                    		keepliveInfo = "send keeplive: " + this.Account + "  " + this.MACAddr;
            				dPacket = new DatagramPacket(SRunAuthIntf.getKeeplivePacket(this.Account, this.MACAddr),
                                    SRunConst.SRunAuthPortalKeepliveDataLen,
                                    address, SRunConst.SRunAuthPortalKeeplivePort);
                    	}
                    }
                    
                    if (null != dPacket) {
                    	dSocket.send(dPacket);
                    	// The reply is never read, and a timeout after 2 seconds or any other
                    	// error is ignored, so a missing reply does not count as a failure.
                    	try {
                    		byte[] recvBuffer = new byte[1024];
                    		DatagramPacket recvDP = new DatagramPacket (recvBuffer, recvBuffer.length);
                    		dSocket.setSoTimeout(2000);
                    		dSocket.receive(recvDP);
                    	} catch(Exception ex) {
                    		
                    	}
                    	if (null != logger) logger.debug("send keeplive:" + keepliveInfo + " | " + String.valueOf(KeepliveCount));
                        KeepliveCount++;
                        ErrorNetUnreachCount = 0;
                        
                        if (null != callback) callback.OnKeepliveSend();
                    }
                }
                // Not reached when the try body throws, so the tick stays put and the next pass
                // retries the same send.
                KepliveTime += 1;
                Thread.sleep(1000);
            } catch (ThreadDeath td) {
            	if (null != logger && m_nKeepliveSendErrorCount < 10) logger.info("ThreadDeath Error Stop keeplive");
                m_nKeepliveSendErrorCount += 1;
                break;
            } catch (SocketException se) {
				// ENETUNREACH errors wait one second each; more than 300 of them without a
				// successful send in between, about five minutes, end the thread.
				if (se.getMessage().indexOf("ENETUNREACH") > 0) {
					try {Thread.sleep(1000);}catch(Exception ex){}
					ErrorNetUnreachCount += 1;
					if (ErrorNetUnreachCount > 300) {
						if (null != logger) {
							logger.debug("ENETUNREACH Error Stop keeplive");
						}
						break;
					}
				}
				else {
					if (null != logger && m_nKeepliveSendErrorCount < 10) logger.debug("keeplive send error ", se.fillInStackTrace());
					m_nKeepliveSendErrorCount += 1;
				}
			} catch (Exception e) {
				if (null != logger && m_nKeepliveSendErrorCount < 10) {
				    logger.debug("keeplive run", e.fillInStackTrace());
				}
				m_nKeepliveSendErrorCount += 1;
			} finally {
				if (null != dSocket) dSocket.close();
			}
			
			if (StopKeeplive){
                break;
            }
		}
        
        if (null != logger) logger.info("keeplive exit");
        // Reached on every exit path, on this thread.
        if (null != callback) callback.OnKeepliveStop();
    }
}
