/*
 * Turns a WebBuildSystemModel into a single build project definition at the package's directory,
 * with name, version and description as detected properties when present.
 */
package org.sonar.scanner.buildsystem.web;

import java.util.List;

import org.sonar.scanner.buildsystem.BuildProjectDefinition;
import org.sonar.scanner.buildsystem.BuildSystemModelConverter;
import org.sonar.scanner.buildsystem.PropertyUtils;

/**
 * Gives one definition for the package, with its installed dependencies excluded.
 */
public final class WebBuildSystemModelConverter implements BuildSystemModelConverter<WebBuildSystemModel> {

  @Override
  public List<BuildProjectDefinition> convert(WebBuildSystemModel model) {
    // No test directory is detected.
    return List.of(BuildProjectDefinition.builder(model.baseDir())
      .detectedProperties(PropertyUtils.projectProperties(model.name(), model.version(), model.description()))
      .autoDetectedExclusions(List.of("node_modules/**"))
      .build());
  }
}
