package org.sonar.scanner.buildsystem.cargo;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.sonar.scanner.buildsystem.BuildSystemModel;

/**
 * The [package] table of a crate's Cargo.toml, with the values it inherits from its workspace
 * already resolved. A value it does not set is null.
 */
public record CargoBuildSystemModel(
  Path baseDir,
  @Nullable String name,
  @Nullable String version,
  @Nullable String description
) implements BuildSystemModel {
}
