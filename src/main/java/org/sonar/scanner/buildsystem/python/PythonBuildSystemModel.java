package org.sonar.scanner.buildsystem.python;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.sonar.scanner.buildsystem.BuildSystemModel;

/**
 * The [project] table of a pyproject.toml. A value it does not set is null.
 */
public record PythonBuildSystemModel(
  Path baseDir,
  @Nullable String name,
  @Nullable String version,
  @Nullable String description
) implements BuildSystemModel {
}
