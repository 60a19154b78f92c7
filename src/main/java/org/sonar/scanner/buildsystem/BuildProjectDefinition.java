package org.sonar.scanner.buildsystem;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Project definition converted from a {@link BuildSystemModel}. It can describe
 * the analysis root or a generated module.
 *
 * @param baseDir directory containing the manifest.
 * @param detectedProperties properties produced by the build-system parser.
 * @param userProvidedProperties properties configured by the user.
 * @param autoDetectedTests test locations which have been auto-detected
 * @param autoDetectedExclusions exclusion patterns inferred from the build system
 */
public record BuildProjectDefinition(
  Path baseDir,
  Map<String, String> detectedProperties,
  Map<String, String> userProvidedProperties,
  List<Path> autoDetectedTests,
  List<String> autoDetectedExclusions) {

  /**
   * Copying makes the record immutable. copyOf rejects null collections, keys, values and
   * elements, so a null anywhere fails here.
   */
  public BuildProjectDefinition {
    Objects.requireNonNull(baseDir);
    detectedProperties = Map.copyOf(detectedProperties);
    userProvidedProperties = Map.copyOf(userProvidedProperties);
    autoDetectedTests = List.copyOf(autoDetectedTests);
    autoDetectedExclusions = List.copyOf(autoDetectedExclusions);
  }

  public static Builder builder(Path baseDir) {
    return new Builder(baseDir);
  }

  /**
   * Every collection defaults to empty, so only baseDir is needed. A null baseDir is accepted by
   * the builder but fails in build().
   */
  public static final class Builder {
    private final Path baseDir;
    private Map<String, String> detectedProperties = Map.of();
    private Map<String, String> userProvidedProperties = Map.of();
    private List<Path> autoDetectedTests = List.of();
    private List<String> autoDetectedExclusions = List.of();

    private Builder(Path baseDir) {
      this.baseDir = baseDir;
    }

    public Builder detectedProperties(Map<String, String> detectedProperties) {
      this.detectedProperties = detectedProperties;
      return this;
    }

    public Builder userProvidedProperties(Map<String, String> userProvidedProperties) {
      this.userProvidedProperties = userProvidedProperties;
      return this;
    }

    public Builder autoDetectedTests(List<Path> autoDetectedTests) {
      this.autoDetectedTests = autoDetectedTests;
      return this;
    }

    public Builder autoDetectedExclusions(List<String> autoDetectedExclusions) {
      this.autoDetectedExclusions = autoDetectedExclusions;
      return this;
    }

    /**
     * Later changes to collections passed to the setters do not affect the built record, because
     * the constructor copies them.
     */
    public BuildProjectDefinition build() {
      return new BuildProjectDefinition(
        baseDir,
        detectedProperties,
        userProvidedProperties,
        autoDetectedTests,
        autoDetectedExclusions);
    }
  }
}
