package org.sonar.scanner.engine.commons;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Turns a failure of the engine into the exception that the runner throws to its host.
 */
public final class ScannerEngineFailureHandler {

  static final String VERBOSE = "sonar.verbose";

  private ScannerEngineFailureHandler() {
    // static handlers
  }

  /**
   * The new entry point logs the failure through the given logger, and the returned exception keeps
   * the failure as its cause.
   */
  public static RuntimeException handleNewEntryPointFailure(Logger logger, RuntimeException e) {
    logger.error(e.getMessage(), e);
    return new IllegalStateException(e.getMessage(), e);
  }

  /**
   * The legacy entry point logs nothing: its host prints the exception. With sonar.verbose=true
   * that is the failure itself, else only its message with a hint, and no stack trace.
   */
  public static RuntimeException handleLegacyEntryPointFailure(RuntimeException e, Map<String, String> properties) {
    if (Boolean.parseBoolean(properties.get(VERBOSE))) {
      return e;
    }
    return new IllegalStateException(e.getMessage() + System.lineSeparator()
      + "Re-run with " + VERBOSE + "=true to see the full stack trace.");
  }
}
