package org.sonar.scanner.plugin.api.impl.utils;

import java.util.regex.Pattern;

public final class ScannerUtils {

  private static final Pattern UNSAFE_FILENAME_CHARACTERS = Pattern.compile("[^\\p{Alnum}\\-_.]");

  private ScannerUtils() {
    // static helpers
  }

  /**
   * The key made safe as one file name: every character other than a letter, a digit, '-', '_'
   * or '.' becomes '_', so "p:web" gives "p_web".
   */
  public static String cleanKeyForFilename(String projectKey) {
    return UNSAFE_FILENAME_CHARACTERS.matcher(projectKey).replaceAll("_");
  }
}
