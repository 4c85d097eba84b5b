/*
 * Base parser value for a workflow event, wrapping the Event with its name, description and match
 * start. It never matches a context. It keeps events out of add and remove commands, both when
 * offering suggestions and when deciding whether an executor can be built.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.youtrack.api.commands.ICommandExecutorFactory;
import jetbrains.youtrack.api.commands.ICommandParserPredicate;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.workflow.model.Event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EventFieldValue extends BaseFieldValue<Event> implements ICommandExecutorFactory {
  public static final String ACTION = "ACTION";

  public EventFieldValue(Event event, String name, String description, int matchingStart) {
    super(event, name, description, matchingStart);
  }

  public boolean matchesContext(final IContext context) {
    return false;
  }

  /**
   * Add or remove gives false; any other type, including null, falls back to the base class rule.
   */
  public boolean shouldSuggest(@Nullable PredefinedCommandType commandType) {
    return (commandType == PredefinedCommandType.add || commandType == PredefinedCommandType.remove ?
      false :
      super.shouldSuggest(commandType)
    );
  }

  public boolean canCreateExecutor(@NotNull ICommandParserPredicate predicate) {
    PredefinedCommandType commandType = predicate.getCommandType();
    // A null command type yields true here, since only add and remove are refused.
    return (commandType == PredefinedCommandType.add || commandType == PredefinedCommandType.remove ? false : true);
  }
}
