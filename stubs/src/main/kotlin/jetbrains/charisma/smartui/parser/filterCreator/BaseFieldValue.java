// Stand-in for the host's command parser: the base of values that prefix trees hold; see README, "Stand-ins".
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.IFieldValue;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestion;

/**
 * A value (e.g. an event) with its text, a description and where its tree key starts in the text.
 */
public abstract class BaseFieldValue<T> implements IFieldValue {
  private final T value;
  protected String name;
  protected String description;
  private final int matchingStart;

  public BaseFieldValue(T value, String name, String description, int matchingStart) {
    this.value = value;
    this.name = name;
    this.description = description;
    this.matchingStart = matchingStart;
  }

  public T getFieldValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public int getMatchingStart() {
    return matchingStart;
  }

  public abstract boolean matchesContext(IContext context);

  /**
   * Offered after any command type unless a subclass says otherwise.
   */
  public boolean shouldSuggest(PredefinedCommandType commandType) {
    return true;
  }

  public abstract IField getAloneField();

  public IField getCommandField(IField field) {
    return field != null ? field : getAloneField();
  }

  /**
   * The completion for this value; subclasses add to it in specifySuggestion.
   */
  public Suggestion getSuggestion(LocalContext context) {
    Suggestion suggestion = new Suggestion(name, description, matchingStart);
    specifySuggestion(context, suggestion);
    return suggestion;
  }

  protected void specifySuggestion(LocalContext context, Suggestion suggestion) {
  }
}
