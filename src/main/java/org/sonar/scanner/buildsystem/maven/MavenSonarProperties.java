/*
 * Property keys read from the Maven dump, each looked up under a module's prefix; the link keys
 * are read only without a prefix, for the root. The converter writes the same strings as literals
 * for its output properties, so a change here does not reach its output.
 */
package org.sonar.scanner.buildsystem.maven;

final class MavenSonarProperties {

  static final String PROJECT_NAME = "sonar.projectName";
  static final String PROJECT_VERSION = "sonar.projectVersion";
  static final String PROJECT_DESCRIPTION = "sonar.projectDescription";
  /**
   * Holds a module's test compile source roots, which the converter merges with src/test into
   * auto-detected tests instead of copying them as a property.
   */
  static final String TESTS = "sonar.tests";
  static final String JAVA_LIBRARIES = "sonar.java.libraries";
  static final String JAVA_BINARIES = "sonar.java.binaries";
  static final String JAVA_TEST_LIBRARIES = "sonar.java.test.libraries";
  static final String JAVA_TEST_BINARIES = "sonar.java.test.binaries";
  static final String JAVA_SOURCE = "sonar.java.source";
  static final String JAVA_JDK_HOME = "sonar.java.jdkHome";
  static final String JAVA_ENABLE_PREVIEW = "sonar.java.enablePreview";
  static final String LINKS_HOMEPAGE = "sonar.links.homepage";
  static final String LINKS_ISSUE = "sonar.links.issue";
  static final String LINKS_CI = "sonar.links.ci";
  static final String LINKS_SCM = "sonar.links.scm";
  static final String LINKS_SCM_DEV = "sonar.links.scm_dev";

  /**
   * Not instantiable; the class only holds constants.
   */
  private MavenSonarProperties() {
    // static constants
  }
}
