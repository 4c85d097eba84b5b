// Stand-in for the host's command parser: a value that a prefix tree holds; see README, "Stand-ins".
package jetbrains.youtrack.api.parser;

import jetbrains.youtrack.api.commands.PredefinedCommandType;

/**
 * A value of a field as the prefix trees hold it: its text, what it stands for, and where in its text
 * the tree key starts.
 */
public interface IFieldValue {
  String getName();

  String getDescription();

  int getMatchingStart();

  Object getFieldValue();

  boolean matchesContext(IContext context);

  boolean shouldSuggest(PredefinedCommandType commandType);

  /**
   * The field the value belongs to when it stands alone in a command line.
   */
  IField getAloneField();

  /**
   * The given field, or the alone field when none is given.
   */
  IField getCommandField(IField field);
}
