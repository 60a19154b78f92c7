/*
 * Runs the engine runner, both through ScannerHost and directly, and checks three things: the log
 * captured from System.err, the exceptions thrown by the new and legacy entry points, and that
 * JGit's repository cache is empty once a run ends. Each test registers a repository first, so an
 * empty cache at the end means the run cleared it.
 */
package org.sonar.scanner.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import example.ScannerHost;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerScannerEngineRunnerTest {
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private final PrintStream systemErr = System.err;

  @TempDir
  Path projectDir;

  @BeforeEach
  void captureLog() throws Exception {
    // The assertions read the log through System.err, so it is redirected into the buffer, with
    // autoflush on.
    System.setErr(new PrintStream(log, true));
    // Puts one entry in the cache so that the later emptiness check can fail.
    RepositoryCache.register(FileRepositoryBuilder.create(projectDir.resolve(".git").toFile()));
  }

  @AfterEach
  void restoreLog() {
    System.setErr(systemErr);
  }

  @Test
  void host_runs_the_engine_found_by_service_loader_and_logs_the_modules() throws Exception {
    Files.createDirectories(projectDir.resolve("web"));
    Files.writeString(projectDir.resolve("web/package.json"), "{\"name\": \"shop\", \"version\": \"2.0.0\"}");

    assertInstanceOf(ServerScannerEngineRunner.class, ScannerEngineRunner.load());
    ScannerHost.main(new String[] {"sonar.projectKey=demo", "sonar.projectBaseDir=" + projectDir});

    var output = log.toString();
    // The module key is the project key, the directory name and that name's String hash, here
    // "demo:web-117588". toRealPath is used because the logged base directory is canonical.
    assertTrue(output.contains("Project 'demo:web-" + "web".hashCode() + "': base directory '" + projectDir.toRealPath().resolve("web")), output);
    assertTrue(output.contains("sonar.projectName=shop") && output.contains("sonar.projectVersion=2.0.0"), output);
    assertTrue(output.contains("Build systems auto-configured: [WEB]"), output);
    assertTrue(RepositoryCache.getRegisteredKeys().isEmpty());
  }

  @Test
  void new_entry_point_failure_is_logged_by_the_runner_and_kept_as_cause() {
    // A base directory that does not exist makes canonicalization in configure fail with
    // IllegalArgumentException.
    var properties = Map.of("sonar.projectBaseDir", projectDir.resolve("missing").toString());

    var thrown = assertThrows(IllegalStateException.class, () -> ScannerEngineRunner.load().execute(properties, List.of(), true));

    // The new entry point wraps the failure in IllegalStateException and keeps the original as its
    // cause.
    assertInstanceOf(IllegalArgumentException.class, thrown.getCause());
    assertTrue(log.toString().contains("ERROR " + ServerScannerEngineRunner.class.getName() + " - Unable to canonicalize"), log.toString());
    assertTrue(RepositoryCache.getRegisteredKeys().isEmpty());
  }

  @Test
  void legacy_entry_point_failure_is_not_logged_and_tells_the_failure() {
    var missing = projectDir.resolve("missing").toString();
    var runner = ScannerEngineRunner.load();

    var thrown = assertThrows(IllegalStateException.class, () -> runner.execute(Map.of("sonar.projectBaseDir", missing), List.of(), false));
    // Without sonar.verbose the legacy entry point drops the cause and keeps only the message,
    // followed by the hint.
    assertNull(thrown.getCause());
    assertTrue(thrown.getMessage().startsWith("Unable to canonicalize the analysis root directory"));
    assertTrue(thrown.getMessage().contains("sonar.verbose=true"));
    // The legacy entry point logs nothing.
    assertEquals("", log.toString());

    var verbose = Map.of("sonar.projectBaseDir", missing, "sonar.verbose", "true");
    // With sonar.verbose=true the original IllegalArgumentException is thrown unwrapped.
    assertThrows(IllegalArgumentException.class, () -> runner.execute(verbose, List.of(), false));
  }
}
