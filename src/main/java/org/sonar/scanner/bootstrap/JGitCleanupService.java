package org.sonar.scanner.bootstrap;

import org.eclipse.jgit.lib.RepositoryCache;

/**
 * Releases JGit's process-wide resources when a run of the engine ends.
 */
public class JGitCleanupService implements AutoCloseable {

  /**
   * Closes and forgets every repository in JGit's repository cache.
   */
  @Override
  public void close() {
    RepositoryCache.clear();
  }
}
