/*
 * Runs the Spring global container with the decrypted properties and extensions, closes a JGit
 * cleanup service afterwards, and turns failures into the error form the chosen entry point
 * expects.
 */
package org.sonar.scanner.bootstrap;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.scanner.engine.commons.ScannerEngineFailureHandler;

public class ServerScannerEngineRunner implements ScannerEngineRunner {

  private static final Logger LOG = LoggerFactory.getLogger(ServerScannerEngineRunner.class);

  @Override
  public void execute(Map<String, String> decryptedProperties, List<Object> extensions, boolean isNewEntryPoint) {
    try {
      // The service closes after execution even when execution fails; if both execution and close
      // throw, the exception from close is suppressed onto the first one.
      try (var unused = new JGitCleanupService()) {
        SpringGlobalContainer.create(decryptedProperties, extensions).execute();
      }
    } catch (RuntimeException e) {
      throw isNewEntryPoint ? ScannerEngineFailureHandler.handleNewEntryPointFailure(LOG, e)
        : ScannerEngineFailureHandler.handleLegacyEntryPointFailure(e, decryptedProperties);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to clean up JGit resources", e);
    }
  }
}
