/*
 * Represents a stateful workflow event in the command parser and decides whether a command may
 * fire it. For a prototyped command field, canCreateExecutor asks the machine bound to that
 * prototype in each selected issue or project. For the stand-alone field or no field, it requires
 * getCommonStateMachineFieldName to find one state machine field that handles the event across the
 * whole selection. The same search names the category of a suggestion, and create builds a
 * StatefulEventCommandExecutor carrying the field's prototype.
 */
package jetbrains.youtrack.workflow.parser;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.commands.ICommandExecutor;
import jetbrains.youtrack.api.commands.ICommandList;
import jetbrains.youtrack.api.commands.ICommandParserPredicate;
import jetbrains.youtrack.api.commands.PredefinedCommandType;
import jetbrains.youtrack.api.parser.IContext;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.LocalContext;
import jetbrains.youtrack.api.parser.Suggestion;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.workflow.model.Event;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.model.StateMachine;

import org.jetbrains.annotations.Nullable;

public class StatefulEventFieldValue extends EventFieldValue {
  public static final String EVENT = "EVENT";
  /**
   * Single-key tree list, also returned by StatefulEventAloneCustomField.getTreeKeys.
   */
  public static Iterable<String> EVENT_TREES = Sequence.<String>singleton(EVENT);

  /**
   * One shared instance, returned by getAloneField for every value.
   */
  private static final IField ALONE_FIELD = new StatefulEventAloneCustomField();

  public StatefulEventFieldValue(Event event, int matchingStart) {
    // The display name is the event's name, and the description is a localized label common to all
    // events.
    super(event, event.getName(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EventFieldValue.event", new Object[0]), matchingStart);
  }

  public IField getAloneField() {
    return ALONE_FIELD;
  }

  /**
   * The category is the state machine field that can handle this event for the current selection,
   * or null when the selection shares none.
   */
  protected void specifySuggestion(final LocalContext context, Suggestion suggestion) {
    String categoryName = getCommonStateMachineFieldName(context.getGlobalContext());
    suggestion.setCategoryName(categoryName);
  }

  @Override
  public boolean canCreateExecutor(ICommandParserPredicate predicate) {
    // The base rule rejects add and remove commands before any state machine lookup.
    if (!(super.canCreateExecutor(predicate))) {
      return false;
    }

    IField field = getCommandField(predicate.getField());
    final IContext context = predicate.getContext();
    // For a prototyped field, the answer rests only on the machine bound to that prototype, and
    // the shared-field search at the end is skipped.
    if ((field != null) && (field.isPrototyped())) {
      final Entity prototype = field.getCustomFieldPrototype();
      final Iterable<Entity> selectedIssues = context.getSelectedIssues();
      // With no selected issues, every selected project must have a machine for the prototype
      // whose initial state accepts the event.
      if (QueryOperations.getSize(selectedIssues) == 0) {
        return context.allSelectedProjects(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity project) {
            StateMachine stateMachine = StateMachine.getStateMachine(project, prototype);
            return stateMachine != null && stateMachine.canHandleEventFromInitialState(getFieldValue());
          }
        });
      } else {
        // With issues selected, the prototype must name a write permission, and the selection must
        // be accessible for its operation. Only then is each issue's machine asked whether it can
        // handle the event in that issue's context.
        String writePermissionName = PrimitiveAssociationSemantics.get(prototype, "writePermissionName", String.class, null);
        if (writePermissionName == null) {
          return false;
        }
        // Enum.valueOf throws IllegalArgumentException if the stored name is not a Permission
        // constant.
        Permission permission = Enum.valueOf(Permission.class, writePermissionName);
        if (!(context.isSelectedIssuesAccessible(permission.getOperation()))) {
          return false;
        }
        return context.allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity issue) {
            StateMachine stateMachine = StateMachine.getStateMachine(AssociationSemantics.getToOne(issue, "project"), prototype);
            return stateMachine != null && stateMachine.canHandleEvent(getFieldValue(), new EventContext(issue, stateMachine));
          }
        });
      }
    }
    // A non-prototyped field other than the stateful stand-alone field cannot trigger this event;
    // a null field falls through to the shared search.
    if ((!(field instanceof StatefulEventAloneCustomField) && (field != null))) {
      return false;
    }
    // Otherwise the command is allowed only when some state machine field handles the event for
    // the whole selection.
    return (getCommonStateMachineFieldName(context) != null);
  }

  /**
   * Finds a state machine field that handles this event for every selected issue, or, when no
   * issue is selected, from the initial state in every selected project. The first item's
   * candidates seed a set, each later item intersects it, and null comes back once it empties.
   * Example: issue A offers {State, Stage} and issue B offers {State}, so the set becomes {State}
   * and State is returned.
   */
  private String getCommonStateMachineFieldName(IContext context) {
    Set<String> stateMachineFields = null;
    if (QueryOperations.getSize(context.getSelectedIssues()) != 0) {
      for (final Entity issue : context.getSelectedIssues()) {
        // One EventContext per issue is reused across that issue's machines, with its requirements
        // reset before each canHandleEvent check.
        final EventContext eventContext = new EventContext(issue, null);
        Iterable<String> issueStateMachines = MapSequence.fromMap(StateMachine.getStateMachineFieldsMap(AssociationSemantics.getToOne(issue, "project"))).where(new IWhereFilter<IMapping<String, StateMachine>>() {
          public boolean accept(IMapping<String, StateMachine> pair) {
            // A field is a candidate only if its prototype names a write permission, the issue is
            // accessible for that permission's operation, and its machine can handle the event.
            Entity prototype = CustomFieldPrototypeImpl.findPrototype(pair.key());
            String writePermissionName = PrimitiveAssociationSemantics.get(prototype, "writePermissionName", String.class, null);
            if (writePermissionName == null) {
              return false;
            }
            Permission permission = Enum.valueOf(Permission.class, writePermissionName);
            eventContext.setRequirements(Sequence.fromIterable(pair.value().getRequirements()).toListSequence());
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(permission.getOperation(), issue) && pair.value().canHandleEvent(getFieldValue(), eventContext);
          }
        }).select(new ISelector<IMapping<String, StateMachine>, String>() {
          public String select(IMapping<String, StateMachine> pair) {
            return pair.key();
          }
        });
        // A single selected issue skips the intersection and returns its first candidate directly.
        if (QueryOperations.getSize(context.getSelectedIssues()) == 1) {
          return Sequence.fromIterable(issueStateMachines).first();
        }
        if (stateMachineFields == null) {
          stateMachineFields = SetSequence.fromSetWithValues(new HashSet<String>(), issueStateMachines);
        } else {
          // iterate over a copy, elements are removed from the set
          for (String stateMachineField : new ArrayList<String>(stateMachineFields)) {
            if (!(Sequence.fromIterable(issueStateMachines).contains(stateMachineField))) {
              SetSequence.fromSet(stateMachineFields).removeElement(stateMachineField);
            }
          }
        }
        // Once no field is common, later items cannot bring one back, so the search stops early.
        if (SetSequence.fromSet(stateMachineFields).isEmpty()) {
          return null;
        }
      }
    } else {
      for (Entity project : context.getSelectedProjects()) {
        // Projects are checked only from the initial state; no permission test applies in this
        // branch.
        Iterable<String> projectStateMachines = MapSequence.fromMap(StateMachine.getStateMachineFieldsMap(project)).where(new IWhereFilter<IMapping<String, StateMachine>>() {
          public boolean accept(IMapping<String, StateMachine> pair) {
            return pair.value().canHandleEventFromInitialState(getFieldValue());
          }
        }).select(new ISelector<IMapping<String, StateMachine>, String>() {
          public String select(IMapping<String, StateMachine> pair) {
            return pair.key();
          }
        });
        // As with issues, a single selected project returns its first candidate without
        // intersecting.
        if (QueryOperations.getSize(context.getSelectedProjects()) == 1) {
          return Sequence.fromIterable(projectStateMachines).first();
        }
        if (stateMachineFields == null) {
          stateMachineFields = SetSequence.fromSetWithValues(new HashSet<String>(), projectStateMachines);
        } else {
          // iterate over a copy, elements are removed from the set
          for (String stateMachineField : new ArrayList<String>(stateMachineFields)) {
            if (!(Sequence.fromIterable(projectStateMachines).contains(stateMachineField))) {
              SetSequence.fromSet(stateMachineFields).removeElement(stateMachineField);
            }
          }
        }
        if (SetSequence.fromSet(stateMachineFields).isEmpty()) {
          return null;
        }
      }
    }
    // When several fields remain, the pick comes from HashSet iteration, whose order is
    // unspecified.
    return SetSequence.fromSet(stateMachineFields).first();
  }

  /**
   * The resolved field is dereferenced without a check. Its prototype may be null, in which case
   * the executor later looks up the machine by event.
   */
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, @Nullable IField field, IContext context) {
    field = getCommandField(field);
    Entity prototype = field.getCustomFieldPrototype();
    return new StatefulEventCommandExecutor(field, getFieldValue(), prototype);
  }
}
