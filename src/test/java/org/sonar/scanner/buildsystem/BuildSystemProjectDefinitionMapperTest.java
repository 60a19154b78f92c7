/*
 * Tests BuildSystemProjectDefinitionMapper.enrich, which merges build definitions into a root
 * ProjectDefinition. It also tests the Maven model converter and the CSV helpers that enrich
 * depends on. Before each test the root has key p, one hand-declared module manual listed in
 * sonar.modules, and directories that include one with a space in its name. enrich returns the
 * definitions it kept, adds sub-projects, and appends their ids to sonar.modules.
 */
package org.sonar.scanner.buildsystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.batch.bootstrap.ProjectDefinition;
import org.sonar.scanner.buildsystem.maven.MavenBuildSystemModel;
import org.sonar.scanner.buildsystem.maven.MavenBuildSystemModelConverter;
import org.sonar.scanner.plugin.api.impl.config.MultivalueProperty;

class BuildSystemProjectDefinitionMapperTest {
  private final BuildSystemProjectDefinitionMapper mapper = new BuildSystemProjectDefinitionMapper();

  @TempDir
  Path tempDir;
  private Path baseDir;
  private ProjectDefinition root;
  private ProjectDefinition manual;

  @BeforeEach
  void createRoot() throws IOException {
    baseDir = tempDir.toRealPath();
    // "apps/my web" checks how a nested path containing a space becomes a module id: apps-my-web.
    for (var directory : List.of("apps/my web", "lib", "manual/sub", "dup")) {
      Files.createDirectories(baseDir.resolve(directory));
    }
    // The work directory is a placeholder that no assertion reads.
    manual = ProjectDefinition.create().setBaseDir(baseDir.resolve("manual").toFile()).setWorkDir(new File("unused"));
    root = ProjectDefinition.create()
      .setProperties(Map.of("sonar.projectKey", "p", "sonar.modules", "manual"))
      .setBaseDir(baseDir.toFile())
      .setWorkDir(baseDir.resolve(".scannerwork").toFile())
      .addSubProject(manual);
  }

  @Test
  void enrich_generates_modules_and_skips_duplicates_outside_and_manually_owned_directories() {
    var rootDefinition = definition("", Map.of("sonar.projectName", "Root"), Map.of());
    var web = definition("apps/my web", Map.of("sonar.working.directory", "out"), Map.of("sonar.projectName", "Web"));
    var lib = definition("lib", Map.of(), Map.of());
    var owned = definition("manual/sub", Map.of(), Map.of());
    // This base directory lies above the root, so it must be dropped.
    var outside = BuildProjectDefinition.builder(baseDir.resolve("..")).build();
    // "dup" and "dup/." name the same directory. Neither appears in the accepted list, so a
    // directory given twice yields no module at all.
    var duplicates = List.of(definition("dup", Map.of(), Map.of()), definition("dup/.", Map.of(), Map.of()));

    var accepted = mapper.enrich(root, List.of(rootDefinition, web, outside, duplicates.get(0), lib, owned, duplicates.get(1)));

    // owned lies inside the manual module, so it is accepted but gets no sub-project of its own: 3
    // sub-projects are manual, web and lib.
    assertEquals(List.of(rootDefinition, web, lib, owned), accepted);
    assertEquals("Root", root.properties().get("sonar.projectName"));
    // New ids are appended after the existing manual entry, with slashes and spaces in the
    // relative path turned into dashes.
    assertEquals("manual,apps-my-web,lib", root.properties().get("sonar.modules"));
    assertEquals(3, root.getSubProjects().size());
    var webModule = root.getSubProjects().get(1);
    // The key is the root key, a colon, the id, a dash and the id's String.hashCode(), e.g.
    // p:apps-my-web-<hash>.
    var webKey = "p:apps-my-web-" + "apps-my-web".hashCode();
    assertEquals(webKey, webModule.getKey());
    assertEquals(webKey, webModule.properties().get("sonar.moduleKey"));
    assertEquals("Web", webModule.properties().get("sonar.projectName"));
    assertEquals(baseDir.resolve("apps/my web").toString(), webModule.properties().get("sonar.projectBaseDir"));
    // The user-provided working directory "out" resolves against the module's base directory, not
    // the root's.
    assertEquals(baseDir.resolve("apps/my web/out").toFile(), webModule.getWorkDir());
    var libModule = root.getSubProjects().get(2);
    assertEquals("lib", libModule.properties().get("sonar.projectName"));
    // With no working directory given, the module works under the root's work directory in a
    // folder named after its key with ':' turned into '_': p:lib-<hash> gives p_lib-<hash>.
    assertEquals(baseDir.resolve(".scannerwork/p_lib-" + "lib".hashCode()).toFile(), libModule.getWorkDir());
  }

  @Test
  void enrich_with_predicate_drops_excluded_directories_but_never_root_or_manually_owned_ones() {
    var rootDefinition = definition("", Map.of(), Map.of());
    var owned = definition("manual/sub", Map.of(), Map.of());

    // The predicate excludes every directory, yet the root definition and the one under manual
    // survive; lib is dropped even though it has user-provided properties.
    var accepted = mapper.enrich(root, List.of(rootDefinition, definition("lib", Map.of("k", "v"), Map.of()), owned), directory -> true);

    assertEquals(List.of(rootDefinition, owned), accepted);
    assertEquals(List.of(manual), root.getSubProjects());
    assertEquals("manual", root.properties().get("sonar.modules"));
  }

  @Test
  void definition_setting_project_base_dir_is_rejected_before_root_changes() {
    var definitions = List.of(definition("", Map.of(), Map.of("sonar.projectName", "Root")),
      definition("lib", Map.of(), Map.of("sonar.projectBaseDir", "elsewhere")));

    // A build definition must not set sonar.projectBaseDir. The check runs before any change, so
    // the root's projectName from the first definition is never written.
    assertThrows(IllegalStateException.class, () -> mapper.enrich(root, definitions));
    assertFalse(root.properties().containsKey("sonar.projectName"));
  }

  @Test
  void maven_converter_gives_links_to_the_root_module_only() {
    var rootModule = MavenBuildSystemModel.MavenModuleMetadata.builder(baseDir).projectName("Root").build();
    var libModule = MavenBuildSystemModel.MavenModuleMetadata.builder(baseDir.resolve("lib"))
      .mainClasspath(List.of(Path.of("a.jar"), Path.of("b,c.jar")))
      .jdkHome(Path.of("/jdk"))
      .enablePreview(false)
      .buildOutputDirectory(Path.of("build"))
      .build();
    var model = MavenBuildSystemModel.builder(baseDir).modules(List.of(rootModule, libModule)).projectUrl("https://p.test").build();

    var definitions = new MavenBuildSystemModelConverter().convert(model);

    // Links go only to the root module. The root has no build output directory, so its working
    // directory is target/sonar.
    assertEquals(Map.of("sonar.projectName", "Root", "sonar.links.homepage", "https://p.test", "sonar.working.directory", "target/sonar"),
      definitions.get(0).detectedProperties());
    // The classpath entry containing a comma is quoted in the CSV list. The working directory and
    // the exclusion both come from the build output directory "build".
    assertEquals(Map.of("sonar.java.libraries", "a.jar,\"b,c.jar\"", "sonar.java.jdkHome", "/jdk", "sonar.java.enablePreview", "false",
      "sonar.working.directory", "build/sonar"), definitions.get(1).detectedProperties());
    assertEquals(List.of("build/**"), definitions.get(1).autoDetectedExclusions());
  }

  @Test
  void csv_values_keep_quoted_commas_and_reject_malformed_values() {
    // Unquoted whitespace is trimmed, a doubled quote inside quotes gives one quote, and a
    // trailing comma gives a final empty value.
    assertArrayEquals(new String[] {"a", "b,\"c\"", ""}, MultivalueProperty.parseAsCsv("k", " a , \"b,\"\"c\"\"\" ,"));
    // An unterminated quote is rejected, and the message names the property.
    var malformed = assertThrows(IllegalStateException.class, () -> MultivalueProperty.parseAsCsv("sonar.modules", "a,\"b"));
    assertTrue(malformed.getMessage().contains("sonar.modules"));
    // Text after a closing quote is also rejected.
    assertThrows(IllegalStateException.class, () -> MultivalueProperty.parseAsCsv("k", "\"a\"b"));
    // Appended values containing commas are quoted, and a blank existing value counts as empty, so
    // no leading comma appears.
    assertEquals("x,y,\"b,c\"", PropertyUtils.appendCsvValues("k", "x,y", List.of("b,c")));
    assertEquals("b", PropertyUtils.appendCsvValues("k", " ", List.of("b")));
  }

  /**
   * User-provided and detected properties are kept apart because enrich treats them differently,
   * as the working-directory case above shows.
   */
  private BuildProjectDefinition definition(String directory, Map<String, String> userProvided, Map<String, String> detected) {
    return BuildProjectDefinition.builder(baseDir.resolve(directory))
      .userProvidedProperties(userProvided)
      .detectedProperties(detected)
      .build();
  }
}
