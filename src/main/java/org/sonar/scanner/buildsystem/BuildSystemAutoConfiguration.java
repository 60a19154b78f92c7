package org.sonar.scanner.buildsystem;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.eclipse.jgit.ignore.IgnoreNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.bootstrap.ProjectDefinition;
import org.sonar.api.utils.TempFolder;
import org.sonar.scanner.plugin.api.impl.config.MultivalueProperty;
import org.sonar.scanner.telemetry.autoconfig.AutoConfigTelemetryHolder;
import org.sonar.scanner.telemetry.autoconfig.AutoConfigTelemetryHolder.AutoConfigBuildSystem;

/**
 * Reads the build-system manifests found in the analysis root and below it, and adds the projects
 * they describe to the root definition.
 */
public class BuildSystemAutoConfiguration {
  private static final Logger LOG = LoggerFactory.getLogger(BuildSystemAutoConfiguration.class);

  static final String DISABLED_BUILD_SYSTEMS = "sonar.autoconfig.disabled";
  static final String EXCLUSIONS = "sonar.exclusions";

  private final TempFolder tempFolder;
  private final AutoConfigTelemetryHolder telemetryHolder;

  public BuildSystemAutoConfiguration(TempFolder tempFolder, AutoConfigTelemetryHolder telemetryHolder) {
    this.tempFolder = tempFolder;
    this.telemetryHolder = telemetryHolder;
  }

  /**
   * Visits the analysis root and every directory below it, parents first and siblings in name
   * order, without entering hidden directories. Every reader is asked for each directory, and the
   * definitions of the models read go to {@link BuildSystemProjectDefinitionMapper#enrich}. Returns
   * the definitions it accepted.
   */
  public List<BuildProjectDefinition> configure(ProjectDefinition root, Map<String, String> scannerProperties) {
    Path analysisRoot;
    try {
      analysisRoot = PropertyUtils.canonicalize(root.getBaseDir().toPath());
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to canonicalize the analysis root directory '" + root.getBaseDir() + "'", e);
    }
    var registry = BuildSystemModelRegistry.defaultRegistry(scannerProperties, tempFolder, disabledBuildSystems(scannerProperties), analysisRoot);
    var directories = new ArrayList<Path>();
    collectDirectories(analysisRoot, directories);
    var definitions = new ArrayList<BuildProjectDefinition>();
    for (var directory : directories) {
      for (var reader : registry.readers()) {
        reader.read(directory).ifPresent(model -> {
          telemetryHolder.addBuildSystem(registry.telemetryBuildSystemFor(model));
          definitions.addAll(registry.convert(model));
        });
      }
    }
    var isExcludedByUser = isExcludedByUser(analysisRoot, scannerProperties);
    return new BuildSystemProjectDefinitionMapper().enrich(root, definitions, isExcludedByUser.or(isIgnoredByGit(analysisRoot)));
  }

  /**
   * The names are matched in any case. An unknown name is logged and skipped.
   */
  private static Set<AutoConfigBuildSystem> disabledBuildSystems(Map<String, String> scannerProperties) {
    var disabled = EnumSet.noneOf(AutoConfigBuildSystem.class);
    for (var name : csvValues(scannerProperties, DISABLED_BUILD_SYSTEMS)) {
      try {
        disabled.add(AutoConfigBuildSystem.valueOf(name.toUpperCase(Locale.ROOT)));
      } catch (IllegalArgumentException e) {
        LOG.warn("Unknown build system '{}' in '{}'; ignoring it", name, DISABLED_BUILD_SYSTEMS);
      }
    }
    return disabled;
  }

  private static List<String> csvValues(Map<String, String> scannerProperties, String key) {
    var value = scannerProperties.get(key);
    if (value == null || value.isBlank()) {
      return List.of();
    }
    return Arrays.stream(MultivalueProperty.parseAsCsv(key, value)).filter(piece -> !piece.isEmpty()).toList();
  }

  /**
   * A directory that cannot be listed is logged and skipped, with what lies below it.
   */
  private static void collectDirectories(Path directory, List<Path> directories) {
    directories.add(directory);
    List<Path> children;
    try (var entries = Files.list(directory)) {
      // Links are not followed, so a link to a parent can't make the walk loop.
      children = entries
        .filter(entry -> Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) && !entry.getFileName().toString().startsWith("."))
        .sorted()
        .toList();
    } catch (IOException e) {
      LOG.warn("Unable to list directory '{}'; skipping what it holds", directory, e);
      return;
    }
    children.forEach(child -> collectDirectories(child, directories));
  }

  /**
   * Each sonar.exclusions pattern is a glob on the path relative to the analysis root. A pattern
   * ending with "/**" also matches the directory itself, so "legacy/**" matches "legacy".
   */
  private static Predicate<Path> isExcludedByUser(Path analysisRoot, Map<String, String> scannerProperties) {
    var matchers = csvValues(scannerProperties, EXCLUSIONS).stream()
      .flatMap(pattern -> pattern.endsWith("/**") ? Stream.of(pattern, pattern.substring(0, pattern.length() - 3)) : Stream.of(pattern))
      .map(pattern -> FileSystems.getDefault().getPathMatcher("glob:" + pattern))
      .toList();
    return directory -> matchers.stream().anyMatch(matcher -> matcher.matches(analysisRoot.relativize(directory)));
  }

  /**
   * A directory is ignored when the root .gitignore ignores it or one of its parents below the
   * root, as git does.
   */
  private static Predicate<Path> isIgnoredByGit(Path analysisRoot) {
    var ignoreNode = new IgnoreNode();
    var gitignore = analysisRoot.resolve(".gitignore");
    if (Files.isRegularFile(gitignore)) {
      try (var input = Files.newInputStream(gitignore)) {
        ignoreNode.parse(input);
      } catch (IOException e) {
        LOG.warn("Unable to read '{}'; no directory is taken as ignored by it", gitignore, e);
      }
    }
    return directory -> {
      var relativePath = analysisRoot.relativize(directory);
      for (var i = 1; i <= relativePath.getNameCount(); i++) {
        var path = relativePath.subpath(0, i).toString().replace('\\', '/');
        if (Boolean.TRUE.equals(ignoreNode.checkIgnored(path, true))) {
          return true;
        }
      }
      return false;
    };
  }
}
