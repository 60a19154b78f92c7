package org.sonar.scanner.telemetry.autoconfig;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Holds the build systems whose models were read during auto-configuration.
 */
public class AutoConfigTelemetryHolder {

  public enum AutoConfigBuildSystem {
    PYTHON, WEB, CARGO, MAVEN
  }

  private final Set<AutoConfigBuildSystem> buildSystems = EnumSet.noneOf(AutoConfigBuildSystem.class);

  public void addBuildSystem(AutoConfigBuildSystem buildSystem) {
    buildSystems.add(buildSystem);
  }

  /**
   * The build systems recorded so far, in enum order.
   */
  public Set<AutoConfigBuildSystem> getBuildSystems() {
    return Collections.unmodifiableSet(buildSystems);
  }
}
