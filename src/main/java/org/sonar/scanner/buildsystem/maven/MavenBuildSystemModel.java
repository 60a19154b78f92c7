/*
 * Immutable value types hold what a Maven build reports about a project: a root base directory,
 * one metadata record per module, and project-level link URLs. Each record has a nested Builder.
 * Its fields start as null or empty lists, except the module output directory, which starts as
 * "target". Its build() passes them to the canonical constructor, which copies every list so later
 * changes to a caller's list do not reach the record. The converter reads these records and
 * compares each module's base directory with the root one to decide where the link properties go.
 */
package org.sonar.scanner.buildsystem.maven;

import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

import org.sonar.scanner.buildsystem.BuildSystemModel;

public record MavenBuildSystemModel(
  Path baseDir,
  List<MavenModuleMetadata> modules,
  @Nullable String projectUrl,
  @Nullable String issueManagementUrl,
  @Nullable String ciManagementUrl,
  @Nullable String scmConnection,
  @Nullable String scmDeveloperConnection
) implements BuildSystemModel {

  /**
   * The compact constructor copies modules with List.copyOf, so the record holds an unmodifiable
   * snapshot. A null list or null element throws NullPointerException here, including when
   * Builder.modules(null) was called.
   */
  public MavenBuildSystemModel {
    modules = List.copyOf(modules);
  }

  /**
   * The base directory is fixed when the builder is created and has no setter.
   */
  public static Builder builder(Path baseDir) {
    return new Builder(baseDir);
  }

  public static final class Builder {
    private final Path baseDir;
    /**
     * Defaults to an empty list, so a model built without modules(...), as the parser does when no
     * reactor is reported, converts to no project definitions.
     */
    private List<MavenModuleMetadata> modules = List.of();
    private String projectUrl;
    private String issueManagementUrl;
    private String ciManagementUrl;
    private String scmConnection;
    private String scmDeveloperConnection;

    private Builder(Path baseDir) {
      this.baseDir = baseDir;
    }

    public Builder modules(List<MavenModuleMetadata> modules) {
      // The list is kept by reference until build(), where the record constructor copies it;
      // changes made to it before build() are therefore included.
      this.modules = modules;
      return this;
    }

    public Builder projectUrl(@Nullable String projectUrl) {
      this.projectUrl = projectUrl;
      return this;
    }

    public Builder issueManagementUrl(@Nullable String issueManagementUrl) {
      this.issueManagementUrl = issueManagementUrl;
      return this;
    }

    public Builder ciManagementUrl(@Nullable String ciManagementUrl) {
      this.ciManagementUrl = ciManagementUrl;
      return this;
    }

    public Builder scmConnection(@Nullable String scmConnection) {
      this.scmConnection = scmConnection;
      return this;
    }

    public Builder scmDeveloperConnection(@Nullable String scmDeveloperConnection) {
      this.scmDeveloperConnection = scmDeveloperConnection;
      return this;
    }

    /**
     * May be called more than once; each call yields a new record from the current field values.
     */
    public MavenBuildSystemModel build() {
      return new MavenBuildSystemModel(baseDir, modules, projectUrl, issueManagementUrl, ciManagementUrl, scmConnection, scmDeveloperConnection);
    }
  }

  /**
   * javaSource, jdkHome and enablePreview are nullable so the converter can tell a value that was
   * not reported apart from a real one, and omit the matching property.
   */
  public record MavenModuleMetadata(
    Path baseDir,
    @Nullable String projectName,
    @Nullable String projectVersion,
    @Nullable String projectDescription,
    List<Path> testCompileSourceRoots,
    List<Path> mainClasspath,
    List<Path> testClasspath,
    List<Path> mainBinaries,
    List<Path> testBinaries,
    @Nullable String javaSource,
    @Nullable Path jdkHome,
    @Nullable Boolean enablePreview,
    Path buildOutputDirectory
  ) {

    /**
     * Copies all five path lists as the outer record does for modules, with the same
     * NullPointerException on null; baseDir and buildOutputDirectory are not checked here.
     */
    public MavenModuleMetadata {
      testCompileSourceRoots = List.copyOf(testCompileSourceRoots);
      mainClasspath = List.copyOf(mainClasspath);
      testClasspath = List.copyOf(testClasspath);
      mainBinaries = List.copyOf(mainBinaries);
      testBinaries = List.copyOf(testBinaries);
    }

    public static Builder builder(Path baseDir) {
      return new Builder(baseDir);
    }

    public static final class Builder {
      private final Path baseDir;
      private String projectName;
      private String projectVersion;
      private String projectDescription;
      private List<Path> testCompileSourceRoots = List.of();
      private List<Path> mainClasspath = List.of();
      private List<Path> testClasspath = List.of();
      private List<Path> mainBinaries = List.of();
      private List<Path> testBinaries = List.of();
      private String javaSource;
      private Path jdkHome;
      private Boolean enablePreview;
      private Path buildOutputDirectory = Path.of("target");

      private Builder(Path baseDir) {
        this.baseDir = baseDir;
      }

      public Builder projectName(@Nullable String projectName) {
        this.projectName = projectName;
        return this;
      }

      public Builder projectVersion(@Nullable String projectVersion) {
        this.projectVersion = projectVersion;
        return this;
      }

      public Builder projectDescription(@Nullable String projectDescription) {
        this.projectDescription = projectDescription;
        return this;
      }

      public Builder testCompileSourceRoots(List<Path> testCompileSourceRoots) {
        this.testCompileSourceRoots = testCompileSourceRoots;
        return this;
      }

      public Builder mainClasspath(List<Path> mainClasspath) {
        this.mainClasspath = mainClasspath;
        return this;
      }

      public Builder testClasspath(List<Path> testClasspath) {
        this.testClasspath = testClasspath;
        return this;
      }

      public Builder mainBinaries(List<Path> mainBinaries) {
        this.mainBinaries = mainBinaries;
        return this;
      }

      public Builder testBinaries(List<Path> testBinaries) {
        this.testBinaries = testBinaries;
        return this;
      }

      public Builder javaSource(@Nullable String javaSource) {
        this.javaSource = javaSource;
        return this;
      }

      public Builder jdkHome(@Nullable Path jdkHome) {
        this.jdkHome = jdkHome;
        return this;
      }

      /**
       * Null leaves the flag unreported; the parser calls this only when the dump holds the key.
       */
      public Builder enablePreview(@Nullable Boolean enablePreview) {
        this.enablePreview = enablePreview;
        return this;
      }

      public Builder buildOutputDirectory(Path buildOutputDirectory) {
        this.buildOutputDirectory = buildOutputDirectory;
        return this;
      }

      /**
       * Arguments follow record component order. Five of them are lists of paths, so swapping two
       * would still compile.
       */
      public MavenModuleMetadata build() {
        return new MavenModuleMetadata(
          baseDir,
          projectName,
          projectVersion,
          projectDescription,
          testCompileSourceRoots,
          mainClasspath,
          testClasspath,
          mainBinaries,
          testBinaries,
          javaSource,
          jdkHome,
          enablePreview, buildOutputDirectory);
      }
    }
  }
}
