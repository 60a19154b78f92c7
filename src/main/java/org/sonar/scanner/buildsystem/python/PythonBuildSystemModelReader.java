/*
 * Produces a PythonBuildSystemModel from a directory's pyproject.toml.
 */
package org.sonar.scanner.buildsystem.python;

import java.nio.file.Path;
import java.util.Optional;

import com.fasterxml.jackson.dataformat.toml.TomlMapper;
import org.sonar.scanner.buildsystem.BuildSystemModelReader;
import org.sonar.scanner.buildsystem.ManifestFiles;

/**
 * Reads the pyproject.toml of a directory.
 */
public final class PythonBuildSystemModelReader implements BuildSystemModelReader<PythonBuildSystemModel> {
  private static final TomlMapper MAPPER = new TomlMapper();

  @Override
  public Optional<PythonBuildSystemModel> read(Path directory) {
    // path() returns a missing node rather than null, so a pyproject.toml without a [project]
    // table still gives a model, with every value null.
    return ManifestFiles.read(MAPPER, directory.resolve("pyproject.toml"))
      .map(manifest -> manifest.path("project"))
      .map(project -> new PythonBuildSystemModel(directory, ManifestFiles.text(project, "name"),
        ManifestFiles.text(project, "version"), ManifestFiles.text(project, "description")));
  }
}
