package example;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.sonar.scanner.bootstrap.ScannerEngineRunner;

/**
 * The host's part, as a scanner bootstrapper does it: the properties come as key=value arguments,
 * sonar.projectBaseDir defaults to the current directory and sonar.working.directory to
 * .scannerwork in that directory, and the engine found through ServiceLoader runs them.
 */
public final class ScannerHost {

  private ScannerHost() {
  }

  public static void main(String[] args) {
    var properties = new HashMap<String, String>();
    for (var arg : args) {
      var keyAndValue = arg.split("=", 2);
      properties.put(keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
    }
    var baseDir = Path.of(properties.computeIfAbsent("sonar.projectBaseDir", key -> Path.of("").toAbsolutePath().toString()));
    properties.putIfAbsent("sonar.working.directory", baseDir.resolve(".scannerwork").toString());
    ScannerEngineRunner.load().execute(properties, List.of(), true);
  }
}
