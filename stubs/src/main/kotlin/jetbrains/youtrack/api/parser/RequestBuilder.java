// Stand-in for the host's issue search: a search request being built; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

import jetbrains.exodus.entitystore.Entity;

/**
 * Made by the "requestBuilderFactory" bean for a query and an optional folder.
 */
public interface RequestBuilder {
  /**
   * The user the search runs for.
   */
  RequestBuilder me(Entity user);

  /**
   * Keeps only issues that the user may read.
   */
  RequestBuilder secure();

  /**
   * Sorts the result by project and issue number.
   */
  RequestBuilder sort();

  Iterable<Entity> issues();
}
