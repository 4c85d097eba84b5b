// Stand-in for the host's configuration parameters: name/value entities in the store; see README, "Stand-ins".
package jetbrains.charisma.main;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * A parameter is an entity of type "ConfigurationParameter" with the properties "name" and "value".
 * Both methods need the thread's transaction.
 */
public class ConfigurationParameter {
  public static final String ENTITY_TYPE = "ConfigurationParameter";

  public static String getParameter(String name) {
    Entity parameter = find(name);
    return parameter == null ? null : (String) parameter.getProperty("value");
  }

  private static Entity find(String name) {
    return QueryOperations.getFirst(QueryOperations.<Entity>query(null, ENTITY_TYPE, new PropertyEqual("name", name)));
  }
}
