/*
 * Stand-in for Maven running the scanner's Maven plugin, as a single-file Java program. Run in a
 * directory holding pom.xml, it writes the flat dump that MavenPropertiesDumpParser reads to the
 * file given as -Dsonar.autoconfig.dumpFile=FILE. It reads the pom and its <modules> recursively;
 * it resolves no dependency and runs no build: libraries are the jars' places in the local
 * repository. A pom whose properties set sonar.skip to true writes an empty dump.
 */

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MavenStandIn {
  private static final String DUMP_FILE_OPTION = "-Dsonar.autoconfig.dumpFile=";
  private static final XPath XPATH = XPathFactory.newInstance().newXPath();

  public static void main(String[] args) throws Exception {
    String dumpFile = null;
    for (String arg : args) {
      if (arg.startsWith(DUMP_FILE_OPTION)) {
        dumpFile = arg.substring(DUMP_FILE_OPTION.length());
      }
    }
    if (dumpFile == null) {
      System.err.println("Missing " + DUMP_FILE_OPTION + "FILE");
      System.exit(1);
    }
    Path baseDir = Path.of("").toAbsolutePath();
    Document pom = read(baseDir);
    Properties dump = new Properties();
    // sonar.skip and the compiler properties are read only from this pom's own properties section,
    // unlike Maven, which also inherits properties from the parent pom.
    if (!"true".equals(value(pom, "/project/properties/sonar.skip"))) {
      dumpModule("", baseDir, pom, dump);
      put(dump, "sonar.links.homepage", value(pom, "/project/url"));
      put(dump, "sonar.links.issue", value(pom, "/project/issueManagement/url"));
      put(dump, "sonar.links.ci", value(pom, "/project/ciManagement/url"));
      put(dump, "sonar.links.scm", value(pom, "/project/scm/connection"));
      put(dump, "sonar.links.scm_dev", value(pom, "/project/scm/developerConnection"));
    }
    try (Writer writer = Files.newBufferedWriter(Path.of(dumpFile))) {
      dump.store(writer, null);
    }
  }

  private static void dumpModule(String prefix, Path baseDir, Document pom, Properties dump) throws Exception {
    String name = value(pom, "/project/name");
    String version = value(pom, "/project/version");
    put(dump, prefix + "sonar.projectBaseDir", baseDir.toString());
    put(dump, prefix + "sonar.projectName", name != null ? name : value(pom, "/project/artifactId"));
    put(dump, prefix + "sonar.projectVersion", version != null ? version : value(pom, "/project/parent/version"));
    put(dump, prefix + "sonar.projectDescription", value(pom, "/project/description"));
    putIfDirectory(dump, prefix + "sonar.tests", baseDir.resolve("src/test/java"));
    putIfDirectory(dump, prefix + "sonar.java.binaries", baseDir.resolve("target/classes"));
    String release = value(pom, "/project/properties/maven.compiler.release");
    put(dump, prefix + "sonar.java.source", release != null ? release : value(pom, "/project/properties/maven.compiler.source"));
    List<String> libraries = new ArrayList<>();
    NodeList dependencies = (NodeList) XPATH.evaluate("/project/dependencies/dependency[not(scope='test')]", pom, XPathConstants.NODESET);
    for (int i = 0; i < dependencies.getLength(); i++) {
      libraries.add(localRepositoryJar(dependencies.item(i)).toString());
    }
    put(dump, prefix + "sonar.java.libraries", libraries.isEmpty() ? null : String.join(",", libraries));
    List<String> moduleIds = new ArrayList<>();
    NodeList modules = (NodeList) XPATH.evaluate("/project/modules/module", pom, XPathConstants.NODESET);
    for (int i = 0; i < modules.getLength(); i++) {
      Path moduleDir = baseDir.resolve(modules.item(i).getTextContent().trim()).normalize();
      Document modulePom = read(moduleDir);
      String moduleId = value(modulePom, "/project/artifactId");
      moduleIds.add(moduleId);
      dumpModule(prefix + moduleId + ".", moduleDir, modulePom, dump);
    }
    put(dump, prefix + "sonar.modules", moduleIds.isEmpty() ? null : String.join(",", moduleIds));
  }

  /**
   * Coordinates are taken as written, unlike Maven: no ${...} reference is interpolated and no
   * version comes from dependencyManagement or a parent.
   */
  private static Path localRepositoryJar(Node dependency) throws Exception {
    String repository = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
    String artifactId = XPATH.evaluate("artifactId", dependency);
    String version = XPATH.evaluate("version", dependency);
    return Path.of(repository, XPATH.evaluate("groupId", dependency).split("\\."))
      .resolve(Path.of(artifactId, version, artifactId + "-" + version + ".jar"));
  }

  private static Document read(Path directory) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(directory.resolve("pom.xml").toFile());
  }

  private static String value(Document pom, String expression) throws Exception {
    String value = XPATH.evaluate(expression, pom).trim();
    return value.isEmpty() ? null : value;
  }

  private static void put(Properties dump, String key, String value) {
    if (value != null) {
      dump.setProperty(key, value);
    }
  }

  private static void putIfDirectory(Properties dump, String key, Path directory) {
    if (Files.isDirectory(directory)) {
      dump.setProperty(key, directory.toString());
    }
  }
}
