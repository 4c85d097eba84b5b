// Stand-in for the host's command parser: a completion offered for a command line; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

public class Suggestion {
  private final String option;
  private final String description;
  private final int matchingStart;
  private String categoryName;

  public Suggestion(String option, String description, int matchingStart) {
    this.option = option;
    this.description = description;
    this.matchingStart = matchingStart;
  }

  public String getOption() {
    return option;
  }

  public String getDescription() {
    return description;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }
}
