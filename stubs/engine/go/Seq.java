/*
 * Stands in for gomobile's go.Seq runtime, which the engine binding (com.bratevel.rumicore) calls
 * before its natives: it loads the stand-in engine library libgojni (stubs/engine/gojni.c) and keeps
 * the reference bookkeeping Rumicore.proxyProtector uses. Compiled with the app as main code.
 */
package go;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
  private static final Map<Integer, Object> refs = new ConcurrentHashMap<>();

  static {
    try {
      System.loadLibrary("gojni");
    } catch (UnsatisfiedLinkError e) {
      // A library loads into one class loader only; each Robolectric sandbox has its own, so a
      // later one loads a copy.
      load(System.mapLibraryName("gojni"), e);
    }
  }

  private Seq() {
  }

  private static void load(String name, UnsatisfiedLinkError cause) {
    for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
      File lib = new File(dir, name);
      if (!lib.isFile()) continue;
      try {
        File copy = File.createTempFile("gojni", ".so");
        copy.deleteOnExit();
        Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.load(copy.getAbsolutePath());
        return;
      } catch (java.io.IOException io) {
        break;
      }
    }
    throw cause;
  }

  /** Runs the static initializer, which loads the library. */
  public static void touch() {
  }

  /** An object that stands for one living on the engine side under a reference number. */
  public interface Proxy {
    int incRefnum();
  }

  public static void trackGoRef(int refnum, Proxy obj) {
    refs.put(refnum, obj);
  }

  public static void incGoRef(int refnum, Proxy obj) {
    refs.put(refnum, obj);
  }
}
