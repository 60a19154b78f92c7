/*
 * Builds a MavenBuildSystemModel by starting an external Maven process in a directory holding
 * pom.xml. The process gets the path of a new temp file through a system property, and that file
 * is then loaded as properties and handed to MavenPropertiesDumpParser. The reader keeps state
 * across calls: each successful read records its modules' directories, and later calls skip them.
 * So which pom gets run depends on the order the directories are visited; configure visits parents
 * first.
 */
package org.sonar.scanner.buildsystem.maven;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.utils.TempFolder;
import org.sonar.scanner.buildsystem.BuildSystemModelReader;

/**
 * Runs Maven with the scanner's Maven plugin in a directory holding pom.xml, and reads the flat
 * dump it writes. The modules of a reactor read once are not read again from their own poms.
 */
public final class MavenBuildSystemModelReader implements BuildSystemModelReader<MavenBuildSystemModel> {
  private static final Logger LOG = LoggerFactory.getLogger(MavenBuildSystemModelReader.class);

  static final String MAVEN_EXECUTABLE = "sonar.maven.executable";
  static final String DUMP_FILE_OPTION = "-Dsonar.autoconfig.dumpFile=";

  private final String mavenExecutable;
  private final TempFolder tempFolder;
  /**
   * Grows with every successful read and is never cleared, so it spans every later call on this
   * instance.
   */
  private final List<Path> readModuleDirectories = new ArrayList<>();

  private MavenBuildSystemModelReader(String mavenExecutable, TempFolder tempFolder) {
    this.mavenExecutable = mavenExecutable;
    this.tempFolder = tempFolder;
  }

  /**
   * The Maven command is the scanner property sonar.maven.executable, else "mvn" on the PATH.
   */
  public static MavenBuildSystemModelReader forScannerProperties(Map<String, String> scannerProperties, TempFolder tempFolder) {
    return new MavenBuildSystemModelReader(scannerProperties.getOrDefault(MAVEN_EXECUTABLE, "mvn"), tempFolder);
  }

  @Override
  public Optional<MavenBuildSystemModel> read(Path directory) {
    // Path.startsWith compares whole name elements, so a module at /p/core covers /p/core and
    // /p/core/sub but not /p/core2.
    if (!Files.isRegularFile(directory.resolve("pom.xml")) || readModuleDirectories.stream().anyMatch(directory::startsWith)) {
      return Optional.empty();
    }
    // A new file for each call, so two reactors never read the same dump.
    var dumpFile = tempFolder.newFile("maven-dump", ".properties").toPath();
    try {
      // Merging stderr into stdout leaves one stream to drain. Reading it fully before waitFor
      // keeps the child from stalling on a full pipe.
      var process = new ProcessBuilder(mavenExecutable, "--batch-mode", "--quiet", DUMP_FILE_OPTION + dumpFile)
        .directory(directory.toFile())
        .redirectErrorStream(true)
        .start();
      var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      var exitCode = process.waitFor();
      // Only a zero exit goes on to read the dump. Otherwise the merged output is logged to show
      // what Maven reported.
      if (exitCode != 0) {
        LOG.warn("Maven exited with code {} in '{}'; skipping Maven auto-configuration. Output: {}", exitCode, directory, output);
        return Optional.empty();
      }
      var model = MavenPropertiesDumpParser.parse(directory, loadDump(dumpFile));
      // Every module directory of this reactor is remembered, so the directory walk won't start
      // Maven again in or below them.
      model.modules().forEach(module -> readModuleDirectories.add(module.baseDir()));
      return Optional.of(model);
    } catch (IOException e) {
      LOG.warn("Unable to run Maven '{}' in '{}' or to read its dump; skipping Maven auto-configuration", mavenExecutable, directory, e);
      return Optional.empty();
    } catch (InterruptedException e) {
      // Restores the interrupt status, so code further up the stack can still see that the thread
      // was interrupted.
      Thread.currentThread().interrupt();
      LOG.warn("Interrupted while running Maven in '{}'; skipping Maven auto-configuration", directory);
      return Optional.empty();
    }
  }

  /**
   * Copies the loaded Properties into a plain map, keeping only entries whose key and value are
   * both strings.
   */
  private static Map<String, String> loadDump(Path dumpFile) throws IOException {
    var properties = new Properties();
    try (var reader = Files.newBufferedReader(dumpFile, StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    var flatProperties = new HashMap<String, String>();
    properties.stringPropertyNames().forEach(key -> flatProperties.put(key, properties.getProperty(key)));
    return flatProperties;
  }
}
