/*
 * Exposes the engine's static native entry points. The static initializer runs Seq.touch before
 * _init, so Seq's class initialization is done before _init runs.
 */
package com.bratevel.rumicore;

import go.Seq;

/**
 * Native bridge to the RumiCore engine.
 */
public abstract class Rumicore {
  private Rumicore() {
  }

  static {
    Seq.touch();
    _init();
  }

  /**
   * Has no body; calling it still triggers the static initializer on first use, which runs _init
   * once.
   */
  public static void touch() {
  }

  private static native void _init();

  public static native String version();

  /**
   * Start the tunnel.
   *
   * @param conf      engine configuration.
   * @param tunFd     the VpnService tun fd.
   * @param protector routes engine sockets around the VPN.
   */
  public static native void start(String conf, long tunFd, Protector protector);

  /**
   * Stop the tunnel.
   */
  public static native void stop();

  public static native boolean isRunning();

  public static native void setAssetDir(String dir);

  public static native String trafficTotals();

  /**
   * Proxy for a {@link Protector} that lives on the native side.
   */
  public static final class proxyProtector implements Seq.Proxy, Protector {
    private final int refnum;

    /**
     * Registers this proxy under refnum with Seq.trackGoRef at construction; incRefnum adds a
     * reference through Seq.incGoRef and returns the same number.
     */
    public proxyProtector(int refnum) {
      this.refnum = refnum;
      Seq.trackGoRef(refnum, this);
    }

    @Override
    public final int incRefnum() {
      Seq.incGoRef(this.refnum, this);
      return this.refnum;
    }

    @Override
    public native boolean protect(long fd);
  }
}
