// Stand-in for the host's data model metadata; see README, "Stand-ins".
package jetbrains.exodus.query.metadata;

public interface PropertyMetaData {
  String getName();
}
