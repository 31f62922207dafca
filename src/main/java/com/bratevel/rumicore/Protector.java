/*
 * Implemented by objects passed to Rumicore.start, and by Rumicore.proxyProtector.
 */
package com.bratevel.rumicore;

/**
 * Protects an engine socket from being routed over the VPN.
 */
public interface Protector {
  boolean protect(long fd);
}
