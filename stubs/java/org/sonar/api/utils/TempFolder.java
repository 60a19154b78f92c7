package org.sonar.api.utils;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Stand-in for the plugin API's temporary folder: only the member that this code calls.
 */
public interface TempFolder {

  /**
   * Creates a new empty file in the folder, its name made of the prefix, a unique part and the
   * suffix.
   */
  File newFile(@Nullable String prefix, @Nullable String suffix);
}
