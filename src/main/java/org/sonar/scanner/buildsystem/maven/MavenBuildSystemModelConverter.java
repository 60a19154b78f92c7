/*
 * Turns a MavenBuildSystemModel into one BuildProjectDefinition per module, in module order. For
 * each module it fills an ordered map of detected sonar.* properties from the module's metadata.
 * It adds the project link URLs only to the module whose base directory equals the model's. It
 * then sets a working directory under the module's build output and attaches test directories plus
 * an exclusion for that output. Every path is written with forward slashes.
 */
package org.sonar.scanner.buildsystem.maven;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.sonar.scanner.buildsystem.BuildProjectDefinition;
import org.sonar.scanner.buildsystem.BuildSystemModelConverter;
import org.sonar.scanner.buildsystem.PropertyUtils;

public final class MavenBuildSystemModelConverter implements BuildSystemModelConverter<MavenBuildSystemModel> {

  /**
   * Resolved against each module's base directory and added as a test root only when that
   * directory exists on disk.
   */
  private static final Path CONVENTIONAL_TEST_DIRECTORY = Path.of("src", "test");

  @Override
  public List<BuildProjectDefinition> convert(MavenBuildSystemModel model) {
    return model.modules().stream()
      .map(module -> toBuildProjectDefinition(module, model))
      .toList();
  }

  private static BuildProjectDefinition toBuildProjectDefinition(
    MavenBuildSystemModel.MavenModuleMetadata module,
    MavenBuildSystemModel model
  ) {
    // LinkedHashMap keeps insertion order, so properties come out in the order they are put here.
    Map<String, String> detectedProperties = new LinkedHashMap<>();
    putIfNotNull(detectedProperties, "sonar.projectName", module.projectName());
    putIfNotNull(detectedProperties, "sonar.projectVersion", module.projectVersion());
    putIfNotNull(detectedProperties, "sonar.projectDescription", module.projectDescription());
    putPathsIfNotEmpty(detectedProperties, "sonar.java.libraries", module.mainClasspath());
    putPathsIfNotEmpty(detectedProperties, "sonar.java.test.libraries", module.testClasspath());
    putPathsIfNotEmpty(detectedProperties, "sonar.java.binaries", module.mainBinaries());
    putPathsIfNotEmpty(detectedProperties, "sonar.java.test.binaries", module.testBinaries());
    putIfNotNull(detectedProperties, "sonar.java.source", module.javaSource());
    if (module.jdkHome() != null) {
      detectedProperties.put("sonar.java.jdkHome", portablePath(module.jdkHome()));
    }
    if (module.enablePreview() != null) {
      detectedProperties.put("sonar.java.enablePreview", Boolean.toString(module.enablePreview()));
    }
    // Only the module whose base directory equals the model's receives the link properties.
    // Path.equals compares paths as given, without normalizing or resolving them.
    if (module.baseDir().equals(model.baseDir())) {
      putIfNotNull(detectedProperties, "sonar.links.homepage", model.projectUrl());
      putIfNotNull(detectedProperties, "sonar.links.issue", model.issueManagementUrl());
      putIfNotNull(detectedProperties, "sonar.links.ci", model.ciManagementUrl());
      putIfNotNull(detectedProperties, "sonar.links.scm", model.scmConnection());
      putIfNotNull(detectedProperties, "sonar.links.scm_dev", model.scmDeveloperConnection());
    }

    // For example, output directory "target" gives "target/sonar", and a "build\out" path becomes
    // "build/out/sonar".
    detectedProperties.put("sonar.working.directory", portablePath(module.buildOutputDirectory().resolve("sonar")));
    return BuildProjectDefinition.builder(module.baseDir())
      .detectedProperties(detectedProperties)
      .autoDetectedTests(autoDetectedTests(module))
      .autoDetectedExclusions(List.of(portablePath(module.buildOutputDirectory()) + "/**"))
      .build();
  }

  /**
   * Returns the module's test compile roots, plus "src/test" when that directory exists.
   * distinct() drops the added entry only if an equal Path is already listed. Roots [src/test]
   * stay [src/test], but an absolute /m/src/test and the relative src/test both remain.
   */
  private static List<Path> autoDetectedTests(MavenBuildSystemModel.MavenModuleMetadata module) {
    List<Path> testCompileSourceRoots = module.testCompileSourceRoots();
    if (!Files.isDirectory(module.baseDir().resolve(CONVENTIONAL_TEST_DIRECTORY))) {
      return testCompileSourceRoots;
    }
    return Stream.concat(testCompileSourceRoots.stream(), Stream.of(CONVENTIONAL_TEST_DIRECTORY))
      .distinct()
      .toList();
  }

  private static void putIfNotNull(Map<String, String> properties, String key, @Nullable String value) {
    if (value != null) {
      properties.put(key, value);
    }
  }

  /**
   * Empty lists add nothing, so no key appears with an empty value. Otherwise the portable paths
   * are joined through PropertyUtils.appendCsvValues with no prior value.
   */
  private static void putPathsIfNotEmpty(Map<String, String> properties, String key, List<Path> paths) {
    if (paths.isEmpty()) {
      return;
    }
    List<String> portablePaths = paths.stream()
      .map(MavenBuildSystemModelConverter::portablePath)
      .toList();
    properties.put(key, PropertyUtils.appendCsvValues(key, null, portablePaths));
  }

  /**
   * Only turns backslashes into slashes; the path is not made absolute or normalized.
   */
  private static String portablePath(Path path) {
    return path.toString().replace('\\', '/');
  }
}
