package org.sonar.scanner.buildsystem;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads the manifest of one build system.
 */
public interface BuildSystemModelReader<T extends BuildSystemModel> {

  /**
   * The model of the manifest that the directory holds, empty when it holds none.
   */
  Optional<T> read(Path directory);
}
