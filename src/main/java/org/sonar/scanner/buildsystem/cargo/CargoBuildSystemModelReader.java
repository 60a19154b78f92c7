package org.sonar.scanner.buildsystem.cargo;

import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;
import org.sonar.scanner.buildsystem.BuildSystemModelReader;
import org.sonar.scanner.buildsystem.ManifestFiles;

/**
 * Reads the Cargo.toml of a crate. A manifest with no [package] table, such as a virtual
 * workspace, gives no model.
 */
public final class CargoBuildSystemModelReader implements BuildSystemModelReader<CargoBuildSystemModel> {
  private static final TomlMapper MAPPER = new TomlMapper();
  private static final String MANIFEST = "Cargo.toml";

  private final Path analysisRoot;

  /**
   * Workspace manifests are looked for up to the analysis root, never above it.
   */
  public CargoBuildSystemModelReader(Path analysisRoot) {
    this.analysisRoot = analysisRoot;
  }

  @Override
  public Optional<CargoBuildSystemModel> read(Path directory) {
    return ManifestFiles.read(MAPPER, directory.resolve(MANIFEST))
      .map(manifest -> manifest.get("package"))
      .map(cargoPackage -> new CargoBuildSystemModel(directory, value(directory, cargoPackage, "name"),
        value(directory, cargoPackage, "version"), value(directory, cargoPackage, "description")));
  }

  /**
   * A value written { workspace = true } comes from [workspace.package] of the nearest manifest
   * with a [workspace] table, in the crate's directory or above it.
   */
  @Nullable
  private String value(Path directory, JsonNode cargoPackage, String field) {
    if (!cargoPackage.path(field).path("workspace").asBoolean()) {
      return ManifestFiles.text(cargoPackage, field);
    }
    for (var current = directory; current != null && current.startsWith(analysisRoot); current = current.getParent()) {
      var workspace = ManifestFiles.read(MAPPER, current.resolve(MANIFEST)).map(manifest -> manifest.get("workspace"));
      if (workspace.isPresent()) {
        return ManifestFiles.text(workspace.get().path("package"), field);
      }
    }
    return null;
  }
}
