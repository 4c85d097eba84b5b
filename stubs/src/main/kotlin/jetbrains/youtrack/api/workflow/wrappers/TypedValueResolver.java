// Stand-in for the host's workflow API: a resolver that knows the type of its values; see README, "Stand-ins".
package jetbrains.youtrack.api.workflow.wrappers;

public interface TypedValueResolver {
  String getTypeName();

  boolean isPrimitive();

  boolean isMultiple();

  PropertyValueResolver resolveProperty(String name);
}
