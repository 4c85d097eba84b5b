// Stand-in for the host's script data model: how many values a field holds; see README, "Stand-ins".
package jetbrains.charisma.persistence.customfields.meta;

public enum YCardinality {
  SINGLE(false), MULTIPLE(true);

  private final boolean multiple;

  YCardinality(boolean multiple) {
    this.multiple = multiple;
  }

  public boolean isMultiple() {
    return multiple;
  }

  public static YCardinality of(boolean multiple) {
    return multiple ? MULTIPLE : SINGLE;
  }
}
