/*
 * Merges build-system project definitions into a user-declared ProjectDefinition tree, changing
 * the root in place. enrich canonicalizes the root and every candidate and drops candidates that
 * lie outside the root or share a directory. It then sorts the rest into the root's own
 * definition, those inside a user-declared module, those excluded by the predicate, and new ones.
 * The root candidate's properties are merged into the root and may move its work directory, and
 * nested work directories are rebased to follow it. Each new candidate becomes a child definition
 * whose id is also appended to sonar.modules, and the returned list keeps input order.
 */
package org.sonar.scanner.buildsystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.CoreProperties;
import org.sonar.api.batch.bootstrap.ProjectDefinition;
import org.sonar.scanner.plugin.api.impl.utils.ScannerUtils;

/**
 * Reconciles build-system manifests with projects declared manually by the user.
 * <p>
 * Manifests located inside declared subprojects are not turned into new modules.
 * New manifest-backed modules receive scanner-generated module identities.
 */
public class BuildSystemProjectDefinitionMapper {
  private static final Logger LOG = LoggerFactory.getLogger(BuildSystemProjectDefinitionMapper.class);

  private static final String GENERATED_MODULE_ID_SEPARATOR = "-";
  private static final String GENERATED_MODULE_KEY_PARENT_SEPARATOR = ":";
  private static final String GENERATED_MODULE_KEY_HASH_SEPARATOR = "-";
  /**
   * Anything other than letters, digits, '-', '_', '.' and ':' is invalid; each run of such
   * characters collapses into one separator.
   */
  private static final Pattern INVALID_MODULE_ID_CHARACTERS = Pattern.compile("[^\\p{Alnum}\\-_.:]+");

  private static final String MODULE_KEY = "sonar.moduleKey";
  private static final String PROJECT_BASE_DIR = "sonar.projectBaseDir";
  private static final String PROJECT_MODULES = "sonar.modules";
  private static final String SCANNER_BOOTSTRAPPER_DEFAULT_WORK_DIR_NAME = ".scannerwork";

  public List<BuildProjectDefinition> enrich(ProjectDefinition root, List<BuildProjectDefinition> definitions) {
    // With this overload no candidate directory counts as excluded.
    return enrich(root, definitions, directory -> false);
  }

  public List<BuildProjectDefinition> enrich(ProjectDefinition root, List<BuildProjectDefinition> definitions,
    Predicate<Path> isExcludedByUserOrScm) {
    // Runs before any change is made, so a definition that sets sonar.projectBaseDir aborts
    // enrichment with the root untouched.
    rejectProjectBaseDirProperties(definitions);
    var rootBaseDir = canonicalizeRoot(root);
    var manualDefinitions = snapshotManualDefinitions(root);
    var uniqueCandidates = rejectDuplicateDirectories(canonicalizeDefinitions(definitions, rootBaseDir));
    CandidateDefinition rootDefinition = null;
    var generatedDefinitions = new ArrayList<CandidateDefinition>();
    var acceptedCandidates = new ArrayList<CandidateDefinition>();

    // Branch order matters: a root match wins first, and a candidate inside a user-declared module
    // is kept even if the exclusion predicate would match it.
    for (var candidate : uniqueCandidates) {
      if (candidate.baseDir().equals(rootBaseDir)) {
        rootDefinition = candidate;
        acceptedCandidates.add(candidate);
      } else if (isOwnedByManualDefinition(candidate, manualDefinitions)) {
        acceptedCandidates.add(candidate);
      } else if (isExcludedByUserOrScm.test(candidate.baseDir())) {
        logDiscardingOfExcludedSubProject(candidate);
      } else {
        generatedDefinitions.add(candidate);
        acceptedCandidates.add(candidate);
      }
    }

    if (rootDefinition != null) {
      // Existing root properties win over the candidate's, because merging uses putIfAbsent,
      // except for a default work directory that the candidate replaces.
      mergeProperties(root.properties(), rootDefinition, rootBaseDir);
      var previousRootWorkDir = root.getWorkDir();
      // The merged properties may now carry a work directory from the candidate; without one, the
      // current work directory is kept.
      var newRootWorkDir = resolveWorkDir(rootBaseDir.toFile(), root.properties(), previousRootWorkDir);
      // Rebasing keeps subprojects whose work directories lived under the old root work directory
      // inside the new one.
      if (!newRootWorkDir.equals(previousRootWorkDir)) {
        root.setWorkDir(newRootWorkDir);
        rebaseManualWorkDirs(root.getSubProjects(), previousRootWorkDir.toPath(), newRootWorkDir.toPath());
      }
    }

    var generatedDirectories = directories(generatedDefinitions);
    var generatedModuleIds = generatedDirectories.stream()
      .map(directory -> moduleId(rootBaseDir, directory))
      .toList();

    // sonar.modules is updated before the children are attached, and both use the same ids in the
    // same order.
    appendGeneratedModules(root.properties(), generatedModuleIds);

    for (var generatedDefinition : generatedDefinitions) {
      var child = createGeneratedDefinition(root, rootBaseDir, generatedDefinition);
      root.addSubProject(child);
    }
    // Candidates skipped as excluded are absent, while owned candidates appear even though no
    // module was created for them.
    return acceptedCandidates.stream().map(CandidateDefinition::definition).toList();
  }

  private static Path canonicalizeRoot(ProjectDefinition root) {
    try {
      return PropertyUtils.canonicalize(root.getBaseDir().toPath());
    } catch (IOException | SecurityException e) {
      throw new IllegalArgumentException("Unable to canonicalize the analysis root directory", e);
    }
  }

  private static void rebaseManualWorkDirs(List<ProjectDefinition> subProjects, Path previousRootWorkDir,
    Path newRootWorkDir) {
    for (var subProject : subProjects) {
      var currentWorkDir = subProject.getWorkDir().toPath();
      if (currentWorkDir.startsWith(previousRootWorkDir)) {
        // For example, old root /repo/.scannerwork, new root /repo/build/sonar and subproject
        // /repo/.scannerwork/lib give /repo/build/sonar/lib; work directories elsewhere stay
        // unchanged.
        subProject.setWorkDir(newRootWorkDir.resolve(previousRootWorkDir.relativize(currentWorkDir)).toFile());
      }
      // Recursion descends to every nesting level, whether or not the parent was moved.
      rebaseManualWorkDirs(subProject.getSubProjects(), previousRootWorkDir, newRootWorkDir);
    }
  }

  private static List<ManualProjectDefinition> snapshotManualDefinitions(ProjectDefinition root) {
    // This snapshot intentionally excludes generated modules which are not part
    // of root.getSubProjects() yet.
    var manualDefinitions = new ArrayList<ManualProjectDefinition>();
    snapshotChildren(root, manualDefinitions);
    return manualDefinitions;
  }

  private static void snapshotChildren(ProjectDefinition parent, List<ManualProjectDefinition> manualDefinitions) {
    for (var child : parent.getSubProjects()) {
      // A module whose directory cannot be canonicalized is left out, so manifests beneath it can
      // become generated modules.
      canonicalizeManualDefinition(child).ifPresent(manualDefinitions::add);
      snapshotChildren(child, manualDefinitions);
    }
  }

  private static Optional<ManualProjectDefinition> canonicalizeManualDefinition(ProjectDefinition definition) {
    try {
      return Optional.of(new ManualProjectDefinition(PropertyUtils.canonicalize(definition.getBaseDir().toPath())));
    } catch (IOException | SecurityException e) {
      LOG.warn("Unable to canonicalize user-defined module directory '{}'; it will not participate in build-system reconciliation",
        definition.getBaseDir(), e);
      return Optional.empty();
    }
  }

  private static List<CandidateDefinition> canonicalizeDefinitions(List<BuildProjectDefinition> definitions,
    Path rootBaseDir) {
    var candidates = new ArrayList<CandidateDefinition>();
    for (var definition : definitions) {
      canonicalizeDefinition(definition, rootBaseDir).ifPresent(candidates::add);
    }
    return candidates;
  }

  private static Optional<CandidateDefinition> canonicalizeDefinition(BuildProjectDefinition definition, Path rootBaseDir) {
    try {
      var canonicalBaseDir = PropertyUtils.canonicalize(definition.baseDir());
      // Path.startsWith compares whole name elements, so with root /repo a candidate /repository
      // is outside; the root directory itself counts as inside.
      if (!canonicalBaseDir.startsWith(rootBaseDir)) {
        LOG.warn("Build-system project directory '{}' is outside analysis root '{}'; skipping it",
          canonicalBaseDir, rootBaseDir);
        return Optional.empty();
      }
      return Optional.of(new CandidateDefinition(definition, canonicalBaseDir));
    } catch (IOException | SecurityException e) {
      LOG.warn("Unable to canonicalize build-system project directory '{}'; skipping it", definition.baseDir(), e);
      return Optional.empty();
    }
  }

  private static List<CandidateDefinition> rejectDuplicateDirectories(List<CandidateDefinition> candidates) {
    // LinkedHashMap keeps first-seen order, which becomes the order of the returned and generated
    // definitions.
    var candidatesByDirectory = new LinkedHashMap<Path, List<CandidateDefinition>>();
    for (var candidate : candidates) {
      candidatesByDirectory.computeIfAbsent(candidate.baseDir(), ignored -> new ArrayList<>()).add(candidate);
    }
    var uniqueCandidates = new ArrayList<CandidateDefinition>();
    for (var entry : candidatesByDirectory.entrySet()) {
      if (entry.getValue().size() == 1) {
        uniqueCandidates.add(entry.getValue().get(0));
      } else {
        // Two manifests that resolve to one canonical directory, for example through a symbolic
        // link, are both dropped rather than one being picked.
        LOG.warn("Multiple build-system project definitions resolve to '{}'; skipping all of them", entry.getKey());
      }
    }
    return uniqueCandidates;
  }

  private static boolean isOwnedByManualDefinition(CandidateDefinition candidate,
    List<ManualProjectDefinition> manualDefinitions) {
    var owningDefinition = manualDefinitions.stream()
      .filter(manualDefinition -> candidate.baseDir().startsWith(manualDefinition.baseDir()))
      .findFirst();
    if (owningDefinition.isEmpty()) {
      return false;
    }
    LOG.warn("Build-system project directory '{}' is represented by user-defined module directory '{}'; skipping it",
      candidate.baseDir(), owningDefinition.get().baseDir());
    return true;
  }

  private static void logDiscardingOfExcludedSubProject(CandidateDefinition candidate) {
    var userProvidedProperties = candidate.definition().userProvidedProperties();
    // Exclusions without user properties are logged only at debug level, while those with
    // user-configured properties are reported at info level along with their keys.
    if (userProvidedProperties.isEmpty()) {
      LOG.debug("Skipping auto-detected project '{}' because its directory is excluded by a user-configured exclusion pattern or ignored by SCM",
        candidate.baseDir());
      return;
    }
    LOG.info("Skipping auto-detected project '{}' because its directory is excluded by a user-configured exclusion pattern or ignored by SCM",
      candidate.baseDir());
    // Keys are sorted and quoted, so keys b and a are logged as 'a', 'b'.
    var propertyKeys = userProvidedProperties.keySet().stream()
      .sorted()
      .collect(Collectors.joining("', '", "'", "'"));
    LOG.info("User-provided properties ignored for skipped auto-detected project '{}': {}", candidate.baseDir(), propertyKeys);
  }

  private static void rejectProjectBaseDirProperties(List<BuildProjectDefinition> definitions) {
    for (var definition : definitions) {
      if (definition.detectedProperties().containsKey(PROJECT_BASE_DIR) ||
        definition.userProvidedProperties().containsKey(PROJECT_BASE_DIR)) {
        throw new IllegalStateException("Build-system project definition for '" + definition.baseDir() + "' must not set property '" + PROJECT_BASE_DIR + "'");
      }
    }
  }

  private static List<Path> directories(List<CandidateDefinition> definitions) {
    return definitions.stream().map(CandidateDefinition::baseDir).toList();
  }

  private static ProjectDefinition createGeneratedDefinition(ProjectDefinition root, Path rootBaseDir,
    CandidateDefinition definition) {
    var properties = new LinkedHashMap<String, String>();
    // User-provided properties are merged first, so they win over detected ones with the same key.
    mergeProperties(properties, definition, definition.baseDir());
    // Set after merging so that it overrides, although rejectProjectBaseDirProperties already
    // ensures candidates never carry it.
    properties.put(PROJECT_BASE_DIR, definition.baseDir().toString());
    setModuleIdentity(properties, moduleId(rootBaseDir, definition.baseDir()), root.getKey());
    // Read after setModuleIdentity, so this is the generated module key and the default work
    // directory is named after it.
    var projectKey = properties.get(CoreProperties.PROJECT_KEY_PROPERTY);
    var defaultWorkDir = new File(root.getWorkDir(), ScannerUtils.cleanKeyForFilename(projectKey));
    var workDir = resolveWorkDir(definition.baseDir().toFile(), properties, defaultWorkDir);

    return ProjectDefinition.create()
      .setProperties(properties)
      .setBaseDir(definition.baseDir().toFile())
      .setWorkDir(workDir);
  }

  private static File resolveWorkDir(File baseDir, Map<String, String> properties, File defaultWorkDir) {
    var workDir = properties.get(CoreProperties.WORKING_DIRECTORY);
    // Absent or blank values fall back to the default; a relative value such as build/sonar with
    // base /repo/a resolves to /repo/a/build/sonar.
    if (workDir == null || workDir.isBlank()) {
      return defaultWorkDir;
    }
    var customWorkDir = new File(workDir);
    return customWorkDir.isAbsolute() ? customWorkDir : new File(baseDir, customWorkDir.getPath());
  }

  private static void mergeProperties(Map<String, String> existingProperties, CandidateDefinition candidate, Path baseDir) {
    var definition = candidate.definition();
    /*
     * A candidate that requests its own work directory removes only the
     * scanner-bootstrapper default work directory first. Any other existing
     * value keeps priority over the candidate's properties merged below.
     */
    var candidateProvidesWorkDir = definition.userProvidedProperties().containsKey(CoreProperties.WORKING_DIRECTORY)
      || definition.detectedProperties().containsKey(CoreProperties.WORKING_DIRECTORY);
    if (candidateProvidesWorkDir
      && isScannerBootstrapperDefaultWorkDir(existingProperties.get(CoreProperties.WORKING_DIRECTORY), baseDir)) {
      existingProperties.remove(CoreProperties.WORKING_DIRECTORY);
    }
    definition.userProvidedProperties().forEach(existingProperties::putIfAbsent);
    definition.detectedProperties().forEach(existingProperties::putIfAbsent);
  }

  /**
   * Whether the given work directory is the scanner-bootstrapper default, i.e. a
   * {@code .scannerwork} directory located directly in the base directory.
   */
  private static boolean isScannerBootstrapperDefaultWorkDir(@Nullable String workDir, Path baseDir) {
    if (workDir == null) {
      return false;
    }
    var candidate = Path.of(workDir);
    var parent = candidate.getParent();
    // For base /repo, /repo/.scannerwork matches, while /repo/out/.scannerwork does not, and
    // neither does a bare relative .scannerwork, whose parent is null.
    return parent != null
      && SCANNER_BOOTSTRAPPER_DEFAULT_WORK_DIR_NAME.equals(candidate.getFileName().toString())
      && (parent.equals(baseDir) || PropertyUtils.canonicalizeOrNormalize(parent).equals(baseDir));
  }

  /**
   * Derives a module id from the directory's path relative to the analysis root,
   * replacing unsupported characters.
   */
  private static String moduleId(Path rootBaseDir, Path baseDir) {
    // For root /repo and directory /repo/apps/web app, the relative path apps/web app becomes
    // apps-web-app.
    var relativePath = rootBaseDir.relativize(baseDir).toString();
    return INVALID_MODULE_ID_CHARACTERS.matcher(relativePath).replaceAll(GENERATED_MODULE_ID_SEPARATOR);
  }

  static void appendGeneratedModules(Map<String, String> properties, List<String> generatedModuleIds) {
    // With no generated modules, sonar.modules is left untouched, including when it is absent.
    if (generatedModuleIds.isEmpty()) {
      return;
    }
    // Ids are CSV-escaped and comma-joined; an existing non-blank sonar.modules value keeps its
    // place first, so a,b plus ids c and d gives a,b,c,d.
    var generatedModules = generatedModuleIds.stream()
      .map(StringEscapeUtils::escapeCsv)
      .collect(Collectors.joining(","));
    var existingModules = properties.get(PROJECT_MODULES);
    if (existingModules != null && !existingModules.isBlank()) {
      generatedModules = existingModules + "," + generatedModules;
    }
    properties.put(PROJECT_MODULES, generatedModules);
  }

  /**
   * The module key is suffixed with the hash of the module id, and
   * {@code sonar.projectKey} is set to that module key.
   */
  private static void setModuleIdentity(Map<String, String> properties, String moduleId, String rootKey) {
    var preferredModuleKey = properties.get(MODULE_KEY);
    if (preferredModuleKey == null) {
      // A candidate's own project key, if any, is preferred over the module id as the key suffix.
      var childKey = properties.getOrDefault(CoreProperties.PROJECT_KEY_PROPERTY, moduleId);
      preferredModuleKey = rootKey + GENERATED_MODULE_KEY_PARENT_SEPARATOR + childKey;
    }
    // For root key proj and id apps-web with no explicit keys, this yields proj:apps-web- followed
    // by the id's String.hashCode, which may be negative and add a second '-'.
    properties.put(MODULE_KEY, preferredModuleKey + GENERATED_MODULE_KEY_HASH_SEPARATOR + moduleId.hashCode());
    // The name defaults to the module id only when the candidate supplied none.
    properties.putIfAbsent(CoreProperties.PROJECT_NAME_PROPERTY, moduleId);
    // sonar.projectKey is overwritten with the final module key, replacing any key the candidate
    // provided.
    properties.put(CoreProperties.PROJECT_KEY_PROPERTY, properties.get(MODULE_KEY));
  }

  /** Immutable view of the user-declared topology at the start of reconciliation. */
  private record ManualProjectDefinition(Path baseDir) {
  }

  /**
   * Pairs the original definition with its canonical directory, which every comparison uses
   * instead of the definition's own baseDir.
   */
  private record CandidateDefinition(BuildProjectDefinition definition, Path baseDir) {
  }
}
