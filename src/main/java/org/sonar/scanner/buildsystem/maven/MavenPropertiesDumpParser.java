/*
 * Reads a flat map of properties dumped from a Maven run and builds a MavenBuildSystemModel.
 * Module keys are namespaced by a dotted prefix: the root uses no prefix, and each id in a
 * module's sonar.modules value names a child whose keys start with the parent prefix plus that id
 * and a dot. parse first checks for the root base directory. It then walks this tree depth-first,
 * parent before children, collecting one MavenModuleMetadata for each module that has a base
 * directory. Link URLs are read only from unprefixed keys.
 */
package org.sonar.scanner.buildsystem.maven;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.scanner.plugin.api.impl.config.MultivalueProperty;

final class MavenPropertiesDumpParser {

  private static final Logger LOG = LoggerFactory.getLogger(MavenPropertiesDumpParser.class);
  /**
   * Comma-separated child ids, looked up under a module's prefix.
   */
  private static final String SONAR_MODULES = "sonar.modules";

  /**
   * Base directory key of the root module. Its absence in the dump means no Maven reactor was
   * reported, so Maven auto-configuration is skipped.
   */
  static final String SONAR_PROJECT_BASE_DIR = "sonar.projectBaseDir";

  private MavenPropertiesDumpParser() {
    // static parser
  }

  static MavenBuildSystemModel parse(Path baseDir, Map<String, String> flatProperties) {
    // Without the root key the model has no modules, so converting it yields no project
    // definitions.
    if (!flatProperties.containsKey(SONAR_PROJECT_BASE_DIR)) {
      LOG.debug(
        "The Maven dump for '{}' reports no reactor; skipping Maven auto-configuration. "
          + "This is expected when the project sets 'sonar.skip'",
        baseDir);
      return MavenBuildSystemModel.builder(baseDir).build();
    }
    List<MavenBuildSystemModel.MavenModuleMetadata> modules = new ArrayList<>();
    // The empty prefix selects the root module's keys.
    collectModule("", flatProperties, modules);
    return MavenBuildSystemModel.builder(baseDir)
      .modules(modules)
      .projectUrl(flatProperties.get(MavenSonarProperties.LINKS_HOMEPAGE))
      .issueManagementUrl(flatProperties.get(MavenSonarProperties.LINKS_ISSUE))
      .ciManagementUrl(flatProperties.get(MavenSonarProperties.LINKS_CI))
      .scmConnection(flatProperties.get(MavenSonarProperties.LINKS_SCM))
      .scmDeveloperConnection(flatProperties.get(MavenSonarProperties.LINKS_SCM_DEV))
      .build();
  }

  private static void collectModule(
    String prefix,
    Map<String, String> flatProperties,
    List<MavenBuildSystemModel.MavenModuleMetadata> modules
  ) {
    // Example: root sonar.modules=core,web leads to prefixes "core." and "web.". Core's base
    // directory is then read from "core.sonar.projectBaseDir" and its children from
    // "core.sonar.modules", giving prefixes such as "core.api.".
    String baseDirValue = flatProperties.get(prefix + SONAR_PROJECT_BASE_DIR);
    // A module without a base directory is skipped, but its children are still visited, so their
    // metadata is kept.
    if (baseDirValue == null) {
      LOG.warn("Skipping a Maven module because '{}{}' is missing from the scanner dump", prefix, SONAR_PROJECT_BASE_DIR);
    } else {
      modules.add(buildModuleMetadata(prefix, Path.of(baseDirValue), flatProperties));
    }
    for (String childId : childModuleIds(prefix, flatProperties)) {
      collectModule(prefix + childId + ".", flatProperties, modules);
    }
  }

  private static MavenBuildSystemModel.MavenModuleMetadata buildModuleMetadata(
    String prefix,
    Path baseDir,
    Map<String, String> flatProperties
  ) {
    MavenBuildSystemModel.MavenModuleMetadata.Builder builder = MavenBuildSystemModel.MavenModuleMetadata.builder(baseDir)
      .projectName(flatProperties.get(prefix + MavenSonarProperties.PROJECT_NAME))
      .projectVersion(flatProperties.get(prefix + MavenSonarProperties.PROJECT_VERSION))
      .projectDescription(flatProperties.get(prefix + MavenSonarProperties.PROJECT_DESCRIPTION))
      .testCompileSourceRoots(parsePaths(MavenSonarProperties.TESTS, flatProperties.get(prefix + MavenSonarProperties.TESTS)))
      .mainClasspath(parsePaths(MavenSonarProperties.JAVA_LIBRARIES, flatProperties.get(prefix + MavenSonarProperties.JAVA_LIBRARIES)))
      .testClasspath(
        parsePaths(MavenSonarProperties.JAVA_TEST_LIBRARIES, flatProperties.get(prefix + MavenSonarProperties.JAVA_TEST_LIBRARIES)))
      .mainBinaries(parsePaths(MavenSonarProperties.JAVA_BINARIES, flatProperties.get(prefix + MavenSonarProperties.JAVA_BINARIES)))
      .testBinaries(parsePaths(MavenSonarProperties.JAVA_TEST_BINARIES, flatProperties.get(prefix + MavenSonarProperties.JAVA_TEST_BINARIES)))
      .javaSource(flatProperties.get(prefix + MavenSonarProperties.JAVA_SOURCE));
    // jdkHome and enablePreview are set only when present. Otherwise they stay null and the
    // converter omits them.
    String jdkHomeValue = flatProperties.get(prefix + MavenSonarProperties.JAVA_JDK_HOME);
    if (jdkHomeValue != null) {
      builder.jdkHome(Path.of(jdkHomeValue));
    }
    String enablePreviewValue = flatProperties.get(prefix + MavenSonarProperties.JAVA_ENABLE_PREVIEW);
    if (enablePreviewValue != null) {
      // Boolean.parseBoolean returns true only for "true" in any case; any other present value
      // becomes false, not null.
      builder.enablePreview(Boolean.parseBoolean(enablePreviewValue));
    }
    return builder.build();
  }

  /**
   * A null or blank value gives an empty list. Otherwise MultivalueProperty.parseAsCsv splits the
   * value, receiving the key too, and each entry becomes a Path.
   */
  private static List<Path> parsePaths(String key, @Nullable String csv) {
    if (csv == null || csv.isBlank()) {
      return List.of();
    }
    return Arrays.stream(MultivalueProperty.parseAsCsv(key, csv)).map(Path::of).toList();
  }

  private static List<String> childModuleIds(String prefix, Map<String, String> flatProperties) {
    String modulesCsv = flatProperties.get(prefix + SONAR_MODULES);
    if (modulesCsv == null || modulesCsv.isBlank()) {
      return List.of();
    }
    // Unlike parsePaths, ids are split on plain commas. Surrounding spaces are trimmed and empty
    // entries are dropped, so " a,,b " gives [a, b].
    return Arrays.stream(modulesCsv.split(",")).map(String::trim).filter(id -> !id.isEmpty()).toList();
  }
}
