// Stand-in for the host's REST framework: metadata of a property that has its own sub-resource.
package jetbrains.gap.resource.metadata;

public class MetaData<T, V> {
  private final String name;

  public MetaData(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
