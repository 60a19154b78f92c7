/*
 * Produces a WebBuildSystemModel from the top-level fields of a directory's package.json.
 */
package org.sonar.scanner.buildsystem.web;

import java.nio.file.Path;
import java.util.Optional;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonar.scanner.buildsystem.BuildSystemModelReader;
import org.sonar.scanner.buildsystem.ManifestFiles;

/**
 * Reads the package.json of a directory.
 */
public final class WebBuildSystemModelReader implements BuildSystemModelReader<WebBuildSystemModel> {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Override
  public Optional<WebBuildSystemModel> read(Path directory) {
    // A file that parses to something other than an object, such as an array, has no such fields,
    // so it still gives a model with every value null.
    return ManifestFiles.read(MAPPER, directory.resolve("package.json"))
      .map(manifest -> new WebBuildSystemModel(directory, ManifestFiles.text(manifest, "name"),
        ManifestFiles.text(manifest, "version"), ManifestFiles.text(manifest, "description")));
  }
}
