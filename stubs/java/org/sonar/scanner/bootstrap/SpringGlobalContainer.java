package org.sonar.scanner.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.CoreProperties;
import org.sonar.api.batch.bootstrap.ProjectDefinition;
import org.sonar.api.utils.TempFolder;
import org.sonar.scanner.buildsystem.BuildSystemAutoConfiguration;
import org.sonar.scanner.plugin.api.impl.config.MultivalueProperty;
import org.sonar.scanner.telemetry.autoconfig.AutoConfigTelemetryHolder;

/**
 * Stand-in for the engine's global container, which is far larger than this code. It runs only
 * what this code holds: it builds the project definition from the properties, auto-configures it
 * from its build systems and logs the result. The extensions are kept but not used.
 */
public class SpringGlobalContainer {
  private static final Logger LOG = LoggerFactory.getLogger(SpringGlobalContainer.class);

  private static final String PROJECT_BASE_DIR = "sonar.projectBaseDir";
  private static final String PROJECT_MODULES = "sonar.modules";

  private final Map<String, String> properties;
  private final List<Object> extensions;

  private SpringGlobalContainer(Map<String, String> properties, List<Object> extensions) {
    this.properties = properties;
    this.extensions = extensions;
  }

  public static SpringGlobalContainer create(Map<String, String> properties, List<Object> extensions) {
    return new SpringGlobalContainer(properties, extensions);
  }

  public void execute() {
    var root = rootDefinition();
    var telemetryHolder = new AutoConfigTelemetryHolder();
    var accepted = new BuildSystemAutoConfiguration(tempFolder(root.getWorkDir().toPath()), telemetryHolder).configure(root, properties);
    logDefinition(root, root);
    accepted.forEach(definition -> LOG.info("Build-system project '{}': auto-detected tests {}, auto-detected exclusions {}",
      definition.baseDir(), definition.autoDetectedTests(), definition.autoDetectedExclusions()));
    LOG.info("Build systems auto-configured: {}", telemetryHolder.getBuildSystems());
  }

  /**
   * Relative base and work directories resolve against the base directory. Each id in
   * sonar.modules declares a sub-project with the id's prefixed properties, its work directory
   * under the root's.
   */
  private ProjectDefinition rootDefinition() {
    var baseDir = Path.of(properties.getOrDefault(PROJECT_BASE_DIR, "")).toAbsolutePath();
    var root = ProjectDefinition.create()
      .setProperties(properties)
      .setBaseDir(baseDir.toFile())
      .setWorkDir(baseDir.resolve(properties.getOrDefault(CoreProperties.WORKING_DIRECTORY, ".scannerwork")).toFile());
    var moduleIds = Arrays.stream(MultivalueProperty.parseAsCsv(PROJECT_MODULES, properties.getOrDefault(PROJECT_MODULES, "")))
      .filter(id -> !id.isEmpty())
      .toList();
    for (var id : moduleIds) {
      var prefix = id + ".";
      var moduleProperties = new LinkedHashMap<String, String>();
      properties.forEach((key, value) -> {
        if (key.startsWith(prefix)) {
          moduleProperties.put(key.substring(prefix.length()), value);
        }
      });
      moduleProperties.put(CoreProperties.PROJECT_KEY_PROPERTY, root.getKey() + ":" + id);
      root.addSubProject(ProjectDefinition.create()
        .setProperties(moduleProperties)
        .setBaseDir(baseDir.resolve(moduleProperties.getOrDefault(PROJECT_BASE_DIR, id)).toFile())
        .setWorkDir(new File(root.getWorkDir(), id)));
    }
    return root;
  }

  /**
   * Depth-first, each definition before its sub-projects. The root shows only the properties that
   * differ from the given ones, so no secret among them is printed.
   */
  private void logDefinition(ProjectDefinition definition, ProjectDefinition root) {
    var shownProperties = new LinkedHashMap<>(definition.properties());
    if (definition == root) {
      shownProperties.entrySet().removeIf(entry -> entry.getValue().equals(properties.get(entry.getKey())));
    }
    LOG.info("Project '{}': base directory '{}', work directory '{}', properties {}",
      definition.getKey(), definition.getBaseDir(), definition.getWorkDir(), shownProperties);
    definition.getSubProjects().forEach(child -> logDefinition(child, root));
  }

  private static TempFolder tempFolder(Path directory) {
    return (prefix, suffix) -> {
      try {
        return Files.createTempFile(Files.createDirectories(directory), prefix, suffix).toFile();
      } catch (IOException e) {
        throw new UncheckedIOException("Unable to create a temporary file in '" + directory + "'", e);
      }
    };
  }
}
