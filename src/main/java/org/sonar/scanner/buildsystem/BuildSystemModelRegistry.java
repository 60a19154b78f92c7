/*
 * Holds one registration per supported build system, each tying a model class to its reader, its
 * converter and a telemetry build-system value. The default registry lists Python, Web, Cargo and
 * Maven in that order, drops any build system the caller disabled, and exposes the remaining
 * readers in the same order. Models produced by those readers come back through convert or
 * telemetryBuildSystemFor. Both find the registration by the model's exact runtime class, and
 * convert passes the model to the matching converter.
 */
package org.sonar.scanner.buildsystem;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.sonar.api.utils.TempFolder;
import org.sonar.scanner.buildsystem.cargo.CargoBuildSystemModel;
import org.sonar.scanner.buildsystem.cargo.CargoBuildSystemModelConverter;
import org.sonar.scanner.buildsystem.cargo.CargoBuildSystemModelReader;
import org.sonar.scanner.buildsystem.maven.MavenBuildSystemModel;
import org.sonar.scanner.buildsystem.maven.MavenBuildSystemModelConverter;
import org.sonar.scanner.buildsystem.maven.MavenBuildSystemModelReader;
import org.sonar.scanner.buildsystem.python.PythonBuildSystemModel;
import org.sonar.scanner.buildsystem.python.PythonBuildSystemModelConverter;
import org.sonar.scanner.buildsystem.python.PythonBuildSystemModelReader;
import org.sonar.scanner.buildsystem.web.WebBuildSystemModel;
import org.sonar.scanner.buildsystem.web.WebBuildSystemModelConverter;
import org.sonar.scanner.buildsystem.web.WebBuildSystemModelReader;
import org.sonar.scanner.telemetry.autoconfig.AutoConfigTelemetryHolder.AutoConfigBuildSystem;

final class BuildSystemModelRegistry {
  private final List<BuildSystemModelReader<?>> readers;
  /**
   * Keyed by exact model class; toUnmodifiableMap throws IllegalStateException if two
   * registrations share a model type.
   */
  private final Map<Class<? extends BuildSystemModel>, ModelRegistration<?>> registrationsByModelType;

  BuildSystemModelRegistry(List<ModelRegistration<?>> registrations) {
    // Reader order follows the registration list, so callers that iterate the readers see build
    // systems in registration order.
    this.readers = registrations.stream().<BuildSystemModelReader<?>>map(ModelRegistration::reader).toList();
    this.registrationsByModelType = registrations.stream()
      .collect(Collectors.toUnmodifiableMap(ModelRegistration::modelType, Function.identity()));
  }

  /**
   * The analysis root goes only to the Cargo reader, and the scanner properties and temp folder go
   * only to the Maven one.
   */
  static BuildSystemModelRegistry defaultRegistry(Map<String, String> scannerProperties, TempFolder tempFolder,
    Set<AutoConfigBuildSystem> disabledBuildSystems, Path analysisRoot) {
    List<ModelRegistration<?>> registrations = List.of(
      registration(AutoConfigBuildSystem.PYTHON, PythonBuildSystemModel.class, new PythonBuildSystemModelReader(), new PythonBuildSystemModelConverter()),
      registration(AutoConfigBuildSystem.WEB, WebBuildSystemModel.class, new WebBuildSystemModelReader(), new WebBuildSystemModelConverter()),
      registration(AutoConfigBuildSystem.CARGO, CargoBuildSystemModel.class, new CargoBuildSystemModelReader(analysisRoot), new CargoBuildSystemModelConverter()),
      registration(AutoConfigBuildSystem.MAVEN, MavenBuildSystemModel.class, MavenBuildSystemModelReader.forScannerProperties(scannerProperties, tempFolder), new MavenBuildSystemModelConverter()));
    // Filtering happens after every reader and converter is constructed, so disabled build systems
    // are still instantiated but never registered. For example, disabling MAVEN leaves three
    // readers: Python, Web and Cargo.
    return new BuildSystemModelRegistry(registrations.stream()
      .filter(registration -> !disabledBuildSystems.contains(registration.buildSystem()))
      .toList());
  }

  /**
   * Binding the reader and the converter to the same type parameter keeps each pair consistent
   * with the model class at compile time.
   */
  static <T extends BuildSystemModel> ModelRegistration<T> registration(AutoConfigBuildSystem buildSystem,
    Class<T> modelType, BuildSystemModelReader<T> reader, BuildSystemModelConverter<T> converter) {
    return new ModelRegistration<>(buildSystem, modelType, reader, converter);
  }

  List<BuildSystemModelReader<?>> readers() {
    return readers;
  }

  List<BuildProjectDefinition> convert(BuildSystemModel model) {
    return registrationFor(model).convert(model);
  }

  AutoConfigBuildSystem telemetryBuildSystemFor(BuildSystemModel model) {
    return registrationFor(model).buildSystem();
  }

  private ModelRegistration<?> registrationFor(BuildSystemModel model) {
    // The lookup uses getClass(), so a subclass of a registered model type finds no entry and
    // triggers the exception below.
    var registration = registrationsByModelType.get(model.getClass());
    if (registration == null) {
      throw new IllegalStateException("No converter registered for build system model type " + model.getClass().getName());
    }
    return registration;
  }

  static final class ModelRegistration<T extends BuildSystemModel> {
    private final AutoConfigBuildSystem buildSystem;
    private final Class<T> modelType;
    private final BuildSystemModelReader<T> reader;
    private final BuildSystemModelConverter<T> converter;

    private ModelRegistration(AutoConfigBuildSystem buildSystem, Class<T> modelType,
      BuildSystemModelReader<T> reader, BuildSystemModelConverter<T> converter) {
      this.buildSystem = buildSystem;
      this.modelType = modelType;
      this.reader = reader;
      this.converter = converter;
    }

    Class<T> modelType() {
      return modelType;
    }

    BuildSystemModelReader<T> reader() {
      return reader;
    }

    AutoConfigBuildSystem buildSystem() {
      return buildSystem;
    }

    private List<BuildProjectDefinition> convert(BuildSystemModel model) {
      // The cast is checked at runtime; registrationFor selected this entry by the model's class,
      // so it succeeds for models routed here.
      return converter.convert(modelType.cast(model));
    }
  }
}
