/*
 * Builds value resolvers over a fresh EventContext per call: the no-argument form uses a default
 * context, and the other roots the context at the given issue entity with null as the second
 * argument.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver;
import jetbrains.youtrack.api.workflow.wrappers.ValueResolverFactory;
import jetbrains.youtrack.scripts.wrappers.ValueResolverImpl;
import jetbrains.youtrack.workflow.model.EventContext;

public class ValueResolverFactoryImpl implements ValueResolverFactory {

    @Override
    public ValueResolver getValueResolver() {
        return new ValueResolverImpl(new EventContext());
    }

    @Override
    public ValueResolver getValueResolver(Entity rootIssue) {
        return new ValueResolverImpl(new EventContext(rootIssue, null));
    }
}
