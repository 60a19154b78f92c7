package org.sonar.scanner.buildsystem.web;

import java.nio.file.Path;

import javax.annotation.Nullable;

import org.sonar.scanner.buildsystem.BuildSystemModel;

/**
 * A package.json. A value it does not set is null.
 */
public record WebBuildSystemModel(
  Path baseDir,
  @Nullable String name,
  @Nullable String version,
  @Nullable String description
) implements BuildSystemModel {
}
