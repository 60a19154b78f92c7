package org.sonar.api.batch.bootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.CoreProperties;

/**
 * Stand-in for the plugin API's project definition: only the members that this code calls. The key
 * is the sonar.projectKey property, properties() is the live, mutable map, and sub-projects keep
 * the order they were added in.
 */
public class ProjectDefinition {
  private final Map<String, String> properties = new LinkedHashMap<>();
  private final List<ProjectDefinition> subProjects = new ArrayList<>();
  private File baseDir;
  private File workDir;

  public static ProjectDefinition create() {
    return new ProjectDefinition();
  }

  public String getKey() {
    return properties.get(CoreProperties.PROJECT_KEY_PROPERTY);
  }

  public Map<String, String> properties() {
    return properties;
  }

  /**
   * Adds the given properties, replacing the values of keys already set.
   */
  public ProjectDefinition setProperties(Map<String, String> properties) {
    this.properties.putAll(properties);
    return this;
  }

  public File getBaseDir() {
    return baseDir;
  }

  public ProjectDefinition setBaseDir(File baseDir) {
    this.baseDir = baseDir;
    return this;
  }

  public File getWorkDir() {
    return workDir;
  }

  public ProjectDefinition setWorkDir(File workDir) {
    this.workDir = workDir;
    return this;
  }

  public List<ProjectDefinition> getSubProjects() {
    return subProjects;
  }

  public ProjectDefinition addSubProject(ProjectDefinition child) {
    subProjects.add(child);
    return this;
  }
}
