package org.sonar.scanner.buildsystem;

import java.util.List;

/**
 * Turns a model into build project definitions, one per project the model describes.
 */
public interface BuildSystemModelConverter<T extends BuildSystemModel> {

  List<BuildProjectDefinition> convert(T model);
}
