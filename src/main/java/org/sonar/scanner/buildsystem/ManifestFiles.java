package org.sonar.scanner.buildsystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads JSON and TOML manifests for the build-system readers.
 */
public final class ManifestFiles {
  private static final Logger LOG = LoggerFactory.getLogger(ManifestFiles.class);

  private ManifestFiles() {
    // static helpers
  }

  /**
   * The manifest's tree, empty when the file does not exist. A manifest that can't be parsed is
   * logged as a warning and read as nothing.
   */
  public static Optional<JsonNode> read(ObjectMapper mapper, Path manifest) {
    if (!Files.isRegularFile(manifest)) {
      return Optional.empty();
    }
    try {
      return Optional.of(mapper.readTree(manifest.toFile()));
    } catch (IOException e) {
      LOG.warn("Unable to parse build-system manifest '{}'; skipping it", manifest, e);
      return Optional.empty();
    }
  }

  /**
   * The field's value as text, or null when the node has no such field or it is not a plain value.
   */
  @Nullable
  public static String text(JsonNode node, String field) {
    var value = node.get(field);
    return value != null && value.isValueNode() ? value.asText() : null;
  }
}
