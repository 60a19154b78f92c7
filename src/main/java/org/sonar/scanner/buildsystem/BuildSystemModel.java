package org.sonar.scanner.buildsystem;

/**
 * Model of a build-system manifest, as a {@link BuildSystemModelReader} reads it. The registry
 * finds its converter by the model's exact class.
 */
public interface BuildSystemModel {
}
