// Stand-in for the host's command parser: beans that fill prefix trees; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

/**
 * install() puts a fresh tree into the prefix trees registry and fills it. It is called at start and
 * again whenever the tree must be rebuilt (e.g. after a locale switch).
 */
public interface IPrefixTreeInstaller {
  void install();
}
