package org.sonar.api;

/**
 * Stand-in for the plugin API's core property keys: only the keys that this code reads.
 */
public interface CoreProperties {

  String PROJECT_KEY_PROPERTY = "sonar.projectKey";
  String PROJECT_NAME_PROPERTY = "sonar.projectName";
  String WORKING_DIRECTORY = "sonar.working.directory";
}
