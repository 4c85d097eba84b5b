/*
 * Represents a stateless workflow event, meaning an issue action, in the command parser.
 * canCreateExecutor allows it only when three checks pass: the selected issues are accessible for
 * update, no other command in the list already has an executor, and an action applicable to the
 * selection has this value's name. create then returns a StatelessEventCommandExecutor for the
 * resolved field and event, which looks the action up again when it runs.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.charisma.plugins.IssueAction;
import jetbrains.charisma.plugins.IssueActionsProviders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.commands.ICommand;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.ICommandParserPredicate;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.FieldAlias;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.workflow.model.Event;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatelessEventFieldValue extends EventFieldValue {
  /**
   * Single-key tree list built from the inherited ACTION constant and returned by
   * StatelessEventAloneCustomField.getTreeKeys.
   */
  public static final Iterable<String> ACTION_TREES = Sequence.<String>singleton(ACTION);

  private static final EventAloneCustomField ALONE_FIELD = new StatelessEventAloneCustomField();


  public StatelessEventFieldValue(Event event, int matchingStart) {
    // The description is the text of the first command-flagged alias of the field registered as
    // predefinedFieldAction.
    super(event, event.getName(), Sequence.fromIterable(((IField) ServiceLocator.getBean("predefinedFieldAction")).getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias alias) {
        return alias.isCommand();
      }
    }).getAlias(), matchingStart);
  }

  @Deprecated
  public boolean canCreateExecutor(ICommandParserPredicate predicate) {
    if (!(super.canCreateExecutor(predicate))) {
      return false;
    }

    final ICommandList commandList = (ICommandList) predicate.getCommandList();
    final IContext context = (IContext) predicate.getContext();
    final PredefinedCommandType commandType = predicate.getCommandType();
    // The selection must be accessible for update before the other checks run.
    if (!(context.isSelectedIssuesAccessible(Operation.UPDATE))) {
      return false;
    }
    final Iterable<Entity> selectedIssues = context.getSelectedIssues();
    // Rejects when any other command in the list already has an executor. The command of the
    // predicate's own type is excluded from this test, while with a null type every command
    // counts.
    if (Sequence.fromIterable(commandList.getCommands()).where(new IWhereFilter<ICommand>() {
      public boolean accept(ICommand cmd) {
        return (commandType == null || neq(cmd, commandType.getCommand())) && cmd.getCommandExecutor() != null;
      }
    }).isNotEmpty()) {
      return false;
    }

    // The action must be applicable to the selected issues and carry exactly this value's name,
    // using the inherited name field.
    IssueAction action = Sequence.fromIterable(((IssueActionsProviders) ServiceLocator.getBean("actionProviders")).getApplicableActions(selectedIssues)).findFirst(new IWhereFilter<IssueAction>() {
      public boolean accept(IssueAction it) {
        return eq(it.getName(), name);
      }
    });
    return action != null;
  }

  public
  @Nullable
  ICommandExecutor create(@NotNull ICommandList commandList, @Nullable PredefinedCommandType commandType, @Nullable IField field, @NotNull IContext context) {
    // No applicability check happens here; the action is found by event name in the issue's
    // project only when the executor runs.
    return new StatelessEventCommandExecutor(getCommandField(field), getFieldValue());
  }

  public
  @Nullable
  IField getAloneField() {
    return ALONE_FIELD;
  }

  /**
   * Null-tolerant inequality, the negation of eq.
   */
  private static boolean neq(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }

  private static boolean eq(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
