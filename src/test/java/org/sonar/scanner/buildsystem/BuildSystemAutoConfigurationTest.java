/*
 * Exercises BuildSystemAutoConfiguration from start to finish. Each test writes build manifests
 * and a .gitignore into a temporary directory, calls the configure helper, then checks three
 * results: the properties and directories set on the root and sub-project definitions, the list of
 * accepted build definitions, and the build systems recorded in telemetry. The accepted field and
 * baseDir are only set inside configure, so assertions on them must come after it. Tests change
 * scannerProperties before calling configure to feed in sonar.exclusions or
 * sonar.autoconfig.disabled.
 */
package org.sonar.scanner.buildsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.batch.bootstrap.ProjectDefinition;
import org.sonar.api.utils.TempFolder;
import org.sonar.scanner.buildsystem.cargo.CargoBuildSystemModelReader;
import org.sonar.scanner.telemetry.autoconfig.AutoConfigTelemetryHolder;
import org.sonar.scanner.telemetry.autoconfig.AutoConfigTelemetryHolder.AutoConfigBuildSystem;

class BuildSystemAutoConfigurationTest {
  /**
   * Path.of with a relative path resolves against the JVM's current directory, so this works only
   * when tests run from the directory that holds stubs.
   */
  private static final String MAVEN_STAND_IN = Path.of("stubs/maven/mvn").toAbsolutePath().toString();

  @TempDir
  Path tempDir;
  private Path baseDir;
  private final AutoConfigTelemetryHolder telemetryHolder = new AutoConfigTelemetryHolder();
  /**
   * Copied into a HashMap because Map.of is immutable, and some tests put more keys into it before
   * configure.
   */
  private final Map<String, String> scannerProperties = new HashMap<>(Map.of("sonar.maven.executable", MAVEN_STAND_IN));
  /**
   * Holds the definitions configure returned, in order: in the Maven test index 0 is the reactor
   * root and index 1 is core.
   */
  private List<BuildProjectDefinition> accepted;

  @Test
  void maven_reactor_becomes_the_root_and_one_module_per_maven_module() throws IOException {
    write("pom.xml", pom("<artifactId>shop</artifactId><version>1.0</version><name>Shop</name><description>All of it</description>"
      + "<url>https://shop.test</url><scm><connection>scm:git:shop</connection></scm><modules><module>core</module></modules>"));
    // The core pom has no version of its own, only its parent's 1.0, which the assertion on
    // sonar.projectVersion expects to be inherited.
    write("core/pom.xml", pom("<parent><version>1.0</version></parent><artifactId>core</artifactId>"
      + "<properties><maven.compiler.release>17</maven.compiler.release></properties>"
      + "<dependencies><dependency><groupId>org.example</groupId><artifactId>lib</artifactId><version>2</version></dependency></dependencies>"));
    // Both directories are created so that the test-directory and binaries assertions below find
    // something on disk.
    Files.createDirectories(tempDir.resolve("core/src/test/java"));
    Files.createDirectories(tempDir.resolve("core/target/classes"));

    var root = configure();

    var rootProperties = root.properties();
    assertEquals("Shop", rootProperties.get("sonar.projectName"));
    assertEquals("All of it", rootProperties.get("sonar.projectDescription"));
    assertEquals("https://shop.test", rootProperties.get("sonar.links.homepage"));
    assertEquals("scm:git:shop", rootProperties.get("sonar.links.scm"));
    // The root's work directory moves from the .scannerwork directory given in configure to
    // target/sonar under the base directory.
    assertEquals(baseDir.resolve("target/sonar").toFile(), root.getWorkDir());
    var core = root.getSubProjects().get(0).properties();
    assertEquals("core", core.get("sonar.projectName"));
    assertEquals("1.0", core.get("sonar.projectVersion"));
    assertEquals("17", core.get("sonar.java.source"));
    // Only the suffix is checked, because the local repository prefix depends on the machine
    // running the test.
    assertTrue(core.get("sonar.java.libraries").endsWith("/org/example/lib/2/lib-2.jar"));
    assertEquals(baseDir.resolve("core/target/classes").toString(), core.get("sonar.java.binaries"));
    // Project links are expected on the root only, not copied to modules.
    assertNull(core.get("sonar.links.homepage"));
    assertEquals(baseDir.resolve("core/target/sonar").toFile(), root.getSubProjects().get(0).getWorkDir());
    // Both an absolute path and a relative one are expected, in this order.
    assertEquals(List.of(baseDir.resolve("core/src/test/java"), Path.of("src/test")), accepted.get(1).autoDetectedTests());
    assertEquals(List.of("target/**"), accepted.get(1).autoDetectedExclusions());
    assertEquals(Set.of(AutoConfigBuildSystem.MAVEN), telemetryHolder.getBuildSystems());
  }

  @Test
  void maven_project_that_sets_sonar_skip_adds_nothing() throws IOException {
    write("pom.xml", pom("<artifactId>shop</artifactId><name>Shop</name><properties><sonar.skip>true</sonar.skip></properties>"));

    var root = configure();

    // With sonar.skip set, nothing is accepted and the root keeps no detected name.
    assertEquals(List.of(), accepted);
    assertNull(root.properties().get("sonar.projectName"));
  }

  @Test
  void python_project_gives_name_version_description_and_tests() throws IOException {
    write("pyproject.toml", "[project]\nname = \"tool\"\nversion = \"0.3\"\ndescription = \"A tool\"\n");
    Files.createDirectories(tempDir.resolve("tests"));

    var root = configure();

    assertEquals("tool", root.properties().get("sonar.projectName"));
    assertEquals("0.3", root.properties().get("sonar.projectVersion"));
    assertEquals("A tool", root.properties().get("sonar.projectDescription"));
    // Detected Python test directories are relative to the project directory.
    assertEquals(List.of(Path.of("tests")), accepted.get(0).autoDetectedTests());
  }

  @Test
  void web_project_excludes_node_modules_and_skips_git_ignored_packages() throws IOException {
    write("package.json", "{\"name\": \"site\", \"version\": \"1.2.3\", \"description\": \"The site\"}");
    write("node_modules/left-pad/package.json", "{\"name\": \"left-pad\"}");
    write(".gitignore", "node_modules/\n");

    var root = configure();

    assertEquals("site", root.properties().get("sonar.projectName"));
    assertEquals("1.2.3", root.properties().get("sonar.projectVersion"));
    assertEquals("The site", root.properties().get("sonar.projectDescription"));
    assertEquals(List.of("node_modules/**"), accepted.get(0).autoDetectedExclusions());
    assertEquals(List.of(), root.getSubProjects());
  }

  @Test
  void cargo_crates_inherit_workspace_values_up_to_the_analysis_root() throws IOException {
    // The workspace manifest declares shared values that the member crate pulls in with both TOML
    // spellings: the inline table and the dotted key.
    write("Cargo.toml", "[workspace]\nmembers = [\"app\"]\n[workspace.package]\nversion = \"0.9.0\"\ndescription = \"Workspace\"\n");
    write("app/Cargo.toml", "[package]\nname = \"app\"\nversion = { workspace = true }\ndescription.workspace = true\n");
    Files.createDirectories(tempDir.resolve("app/tests"));

    var root = configure();

    var app = root.getSubProjects().get(0).properties();
    assertEquals("app", app.get("sonar.projectName"));
    assertEquals("0.9.0", app.get("sonar.projectVersion"));
    assertEquals("Workspace", app.get("sonar.projectDescription"));
    assertEquals(List.of(Path.of("tests")), accepted.get(0).autoDetectedTests());
    assertEquals(List.of("target/**"), accepted.get(0).autoDetectedExclusions());

    // The crate is read again with its own directory as the analysis root. The workspace
    // Cargo.toml above it is then out of reach, so the inherited version comes back null.
    var reader = new CargoBuildSystemModelReader(baseDir.resolve("app"));
    assertNull(reader.read(baseDir.resolve("app")).orElseThrow().version());
  }

  @Test
  void manifest_inside_a_declared_module_stays_with_it_and_its_work_directory_moves() throws IOException {
    write("pom.xml", pom("<artifactId>shop</artifactId>"));
    write("legacy/package.json", "{\"name\": \"old\"}");
    // A module declared by hand, whose work directory lies under the old .scannerwork.
    var legacy = ProjectDefinition.create().setBaseDir(tempDir.resolve("legacy").toFile())
      .setWorkDir(tempDir.resolve(".scannerwork/legacy").toFile());

    var root = configure(legacy);

    // The package.json inside legacy adds no new sub-project. Both manifests are accepted, the
    // root pom and legacy's, sonar.modules stays unset, and legacy's work directory is moved under
    // the root's new target/sonar.
    assertEquals(List.of(legacy), root.getSubProjects());
    assertEquals(2, accepted.size());
    assertNull(root.properties().get("sonar.modules"));
    assertEquals(baseDir.resolve("target/sonar/legacy").toFile(), legacy.getWorkDir());
  }

  @Test
  void excluded_and_git_ignored_directories_give_no_module() throws IOException {
    write("legacy/package.json", "{}");
    write("build/package.json", "{}");
    write("app/package.json", "{}");
    write(".gitignore", "build/\n");
    // legacy is dropped through sonar.exclusions and build through .gitignore, so only app remains
    // as a module.
    scannerProperties.put("sonar.exclusions", "legacy/**");

    var root = configure();

    assertEquals(1, root.getSubProjects().size());
    assertEquals(baseDir.resolve("app").toFile(), root.getSubProjects().get(0).getBaseDir());
  }

  @Test
  void disabled_build_systems_are_not_read() throws IOException {
    write("web/package.json", "{}");
    write("crate/Cargo.toml", "[package]\nname = \"crate\"\n");
    write("py/pyproject.toml", "[project]\nname = \"py\"\n");
    // Names are given in mixed case with a space, so the expected single Python module shows they
    // are trimmed and matched without regard to case.
    scannerProperties.put("sonar.autoconfig.disabled", "Web, CARGO");

    var root = configure();

    assertEquals(1, root.getSubProjects().size());
    assertEquals(Set.of(AutoConfigBuildSystem.PYTHON), telemetryHolder.getBuildSystems());
  }

  private ProjectDefinition configure(ProjectDefinition... manualModules) throws IOException {
    // The real path is used so that expected paths match the ones the code resolves, even if the
    // temporary directory is reached through a symbolic link.
    baseDir = tempDir.toRealPath();
    var root = ProjectDefinition.create()
      .setProperties(Map.of("sonar.projectKey", "shop", "sonar.working.directory", tempDir.resolve(".scannerwork").toString()))
      .setBaseDir(tempDir.toFile())
      .setWorkDir(tempDir.resolve(".scannerwork").toFile());
    // Hand-declared modules are attached before configure runs so it can see which directories
    // they own.
    List.of(manualModules).forEach(root::addSubProject);
    // TempFolder.newFile declares no checked exception, so the IOException is wrapped.
    TempFolder tempFolder = (prefix, suffix) -> {
      try {
        return Files.createTempFile(tempDir, prefix, suffix).toFile();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    };
    accepted = new BuildSystemAutoConfiguration(tempFolder, telemetryHolder).configure(root, scannerProperties);
    return root;
  }

  /**
   * Wraps the given elements in a POM-namespaced project with model version 4.0.0 and group shop.
   */
  private static String pom(String content) {
    return "<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion><groupId>shop</groupId>"
      + content + "</project>";
  }

  /**
   * Parent directories are created first, so nested paths such as core/pom.xml can be written
   * directly.
   */
  private void write(String path, String content) throws IOException {
    Files.createDirectories(tempDir.resolve(path).getParent());
    Files.writeString(tempDir.resolve(path), content);
  }
}
