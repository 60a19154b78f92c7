/*
 * Turns a PythonBuildSystemModel into a single build project definition at the project's
 * directory, carrying whichever of name, version and description the model holds as detected
 * properties. Nothing is excluded.
 */
package org.sonar.scanner.buildsystem.python;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.sonar.scanner.buildsystem.BuildProjectDefinition;
import org.sonar.scanner.buildsystem.BuildSystemModelConverter;
import org.sonar.scanner.buildsystem.PropertyUtils;

/**
 * Gives one definition for the Python project, with a "tests" directory auto-detected when it
 * exists.
 */
public final class PythonBuildSystemModelConverter implements BuildSystemModelConverter<PythonBuildSystemModel> {
  private static final Path CONVENTIONAL_TEST_DIRECTORY = Path.of("tests");

  @Override
  public List<BuildProjectDefinition> convert(PythonBuildSystemModel model) {
    // Checked on disk when the conversion runs. A missing "tests" directory, or a file of that
    // name, gives an empty test list.
    var hasTests = Files.isDirectory(model.baseDir().resolve(CONVENTIONAL_TEST_DIRECTORY));
    return List.of(BuildProjectDefinition.builder(model.baseDir())
      .detectedProperties(PropertyUtils.projectProperties(model.name(), model.version(), model.description()))
      .autoDetectedTests(hasTests ? List.of(CONVENTIONAL_TEST_DIRECTORY) : List.of())
      .build());
  }
}
