// Stand-in for the host's workflow API: gives value resolvers outside a rule run; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;

public interface ValueResolverFactory {
  ValueResolver getValueResolver();

  ValueResolver getValueResolver(Entity rootIssue);
}
