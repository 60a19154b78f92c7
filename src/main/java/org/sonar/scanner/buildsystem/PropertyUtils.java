package org.sonar.scanner.buildsystem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Helpers shared by the build-system readers, converters and the mapper.
 */
public final class PropertyUtils {

  private PropertyUtils() {
    // static helpers
  }

  /**
   * The real path, with links resolved. Fails when the path does not exist.
   */
  public static Path canonicalize(Path path) throws IOException {
    return path.toRealPath();
  }

  /**
   * The real path, or the absolute normalized path when the real one can't be had.
   */
  public static Path canonicalizeOrNormalize(Path path) {
    try {
      return canonicalize(path);
    } catch (IOException | SecurityException e) {
      return path.toAbsolutePath().normalize();
    }
  }

  /**
   * The existing CSV value, when there is one, followed by the values, each CSV-escaped. For
   * example "a" and ["b,c"] give "a,\"b,c\"".
   */
  public static String appendCsvValues(String key, @Nullable String existingValue, List<String> values) {
    var existing = existingValue == null || existingValue.isBlank() ? Stream.<String>empty() : Stream.of(existingValue);
    return Stream.concat(existing, values.stream().map(StringEscapeUtils::escapeCsv)).collect(Collectors.joining(","));
  }

  /**
   * The name, version and description keys that the Maven converter writes, each only when present.
   */
  public static Map<String, String> projectProperties(@Nullable String name, @Nullable String version, @Nullable String description) {
    var properties = new LinkedHashMap<String, String>();
    if (name != null) {
      properties.put("sonar.projectName", name);
    }
    if (version != null) {
      properties.put("sonar.projectVersion", version);
    }
    if (description != null) {
      properties.put("sonar.projectDescription", description);
    }
    return properties;
  }
}
