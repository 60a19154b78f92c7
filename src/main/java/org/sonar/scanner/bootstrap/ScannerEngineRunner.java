/*
 * Locates the scanner engine implementation through Java's ServiceLoader and defines the one call
 * that runs it.
 */
package org.sonar.scanner.bootstrap;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public interface ScannerEngineRunner {

  void execute(Map<String, String> decryptedProperties, List<Object> extensions, boolean isNewEntryPoint);

  static ScannerEngineRunner load() {
    // Takes the first provider found through this interface's class loader, and fails fast when
    // there is none.
    return ServiceLoader
      .load(ScannerEngineRunner.class, ScannerEngineRunner.class.getClassLoader())
      .findFirst()
      .orElseThrow(() -> new IllegalStateException("No " + ScannerEngineRunner.class.getName() + " implementation found on the classpath"));
  }
}
