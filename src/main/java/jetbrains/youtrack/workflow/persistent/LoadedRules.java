/*
 * Keeps a cache of loaded predefined workflow rules, keyed by full script name, and event
 * listeners that keep the rule cache behind the loadedRulesLocal bean in step with entity changes.
 * Script listeners drop and reload single rules on name or text changes, any Script or ScriptUsage
 * change clears all loaded rules, and changes to fields, groups, link types, tags, users and
 * projects clear only applicability results. Every listener does nothing outside the stage window
 * of isCorrectStage. Lookups return cached rules filtered by attached scripts and locale; a failed
 * load is remembered as NOTHING so it is not retried.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.ApplicationState;
import jetbrains.youtrack.api.application.ApplicationStateHolder;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StateMachine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;

public class LoadedRules implements DisposableBean {
  protected static Log log = LogFactory.getLog(LoadedRules.class);
  /**
   * Marks a cache entry whose load failed, so it differs from null, which means nothing is cached
   * yet.
   */
  static final Object NOTHING = new Object();
  private EntityAdapter<Entity> rulesListener;
  private EntityAdapter invalidateRulesListener;
  private EntityAdapter invalidateApplicableRulesCommonListener;
  private EntityAdapter<Entity> invalidateApplicableRulesUserListener;
  private EntityAdapter<Entity> invalidateApplicableRulesProjectListener;
  /**
   * Values are either a Rule or NOTHING; the clone rule's key has the locale string appended,
   * giving one entry per locale.
   */
  private Map<String, Object> rules = new ConcurrentHashMap<String, Object>();
  /**
   * Keys are compared with full script names; values map a field name to its state machine.
   */
  private Map<String, Map<String, StateMachine>> stateMachineFields = MapSequence.fromMap(new HashMap<String, Map<String, StateMachine>>());

  /**
   * Listeners are registered during construction and unregistered in destroy(), so they live as
   * long as the bean does.
   */
  private LoadedRules() {
    installListeners();
  }

  private void installListeners() {
    rulesListener = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).scriptAdded(added);
      }

      // A name or text change is handled as removing the old script and then adding the current
      // one.
      public void updatedSync(Entity old, Entity current) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }

        if (EntityOperations.hasChanges((TransientEntity) old, "name") || EntityOperations.hasChanges((TransientEntity) old, "script")) {
          removedSync(old);
          addedSync(current);
        }
      }

      public void removedSync(Entity removed) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).scriptRemoved(removed);
      }

      // Runs before constraints are checked; only text changes matter here, and a name change also
      // drops the entry under the old name first.
      public void updatedSyncBeforeConstraints(Entity old, Entity current) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        if (EntityOperations.hasChanges((TransientEntity) old, "script")) {
          if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
            removedSync(old);
          }
          processChanges(old, current);
        }
      }

      // Has no stage check of its own; processChanges performs it.
      public void addedSyncBeforeConstraints(Entity added) {
        processChanges(added, added);
      }

      // Reloads the rule so its title is on the script before constraints run; workflows with
      // isMpsPackage true and newly created workflows are skipped.
      public void processChanges(Entity old, Entity current) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }

        Entity workflow = AssociationSemantics.getToOne(current, "workflow");
        if (((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).isMpsPackage(workflow) || EntityOperations.isNew(workflow)) {
          return;
        }

        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).scriptRemoved(old);
        // If the rule cannot be loaded (null), the script's title keeps its previous value.
        Rule rule = ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).getRule(current);
        if (rule != null) {
          PrimitiveAssociationSemantics.set(current, "title", rule.title, String.class);
        }
      }
    };
    // Any add, update or removal throws away all loaded rules; it is registered for both Script
    // and ScriptUsage.
    invalidateRulesListener = new EntityAdapter() {
      public void removedSync(Entity removed) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clear();
      }

      public void updatedSync(Entity old, Entity current) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }

        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clear();
      }

      public void addedSync(Entity added) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clear();
      }
    };
    // Changes to fields, prototypes, groups, link types and tags invalidate only the applicability
    // results, not the loaded rules.
    invalidateApplicableRulesCommonListener = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
      }

      public void removedSync(Entity removed) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
      }

      public void updatedSync(Entity old, Entity current) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
      }
    };
    invalidateApplicableRulesUserListener = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
      }

      public void removedSync(Entity removed) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
      }

      // Only a login change matters; updates to other user properties keep the applicability
      // results.
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "login")) {
          if (!LoadedRules.isCorrectStage()) {
            return;
          }

          ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
        }
      }
    };
    invalidateApplicableRulesProjectListener = new EntityAdapter<Entity>() {
      public void removedSync(Entity removed) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
      }

      public void addedSync(Entity added) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
      }

      public void updatedSync(Entity old, Entity current) {
        if (!LoadedRules.isCorrectStage()) {
          return;
        }

        // An update that touches nothing but the project's issues link leaves the applicability
        // results in place.
        if (EntityOperations.hasChangesExcepting((TransientEntity) old, new String[]{"issues", })) {
          ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearIsApplicable();
        }
      }
    };
    // Script gets two listeners, rulesListener first and then the one that clears everything.
    EventsMultiplexerLegacy.getInstance().addListener("Script", rulesListener);
    EventsMultiplexerLegacy.getInstance().addListener("Script", invalidateRulesListener);
    EventsMultiplexerLegacy.getInstance().addListener("ScriptUsage", invalidateRulesListener);
    EventsMultiplexerLegacy.getInstance().addListener("ProjectCustomField", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.getInstance().addListener("CustomFieldPrototype", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.getInstance().addListener("Field", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.getInstance().addListener("UserGroup", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.getInstance().addListener("IssueLinkPrototype", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.getInstance().addListener("IssueTag", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.getInstance().addListener("User", invalidateApplicableRulesUserListener);
    EventsMultiplexerLegacy.getInstance().addListener("Project", invalidateApplicableRulesProjectListener);
  }

  public void destroy() {
    EventsMultiplexerLegacy.removeListenerSafe("Script", invalidateRulesListener);
    EventsMultiplexerLegacy.removeListenerSafe("Script", rulesListener);
    EventsMultiplexerLegacy.removeListenerSafe("ScriptUsage", invalidateRulesListener);
    EventsMultiplexerLegacy.removeListenerSafe("ProjectCustomField", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.removeListenerSafe("CustomFieldPrototype", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.removeListenerSafe("Field", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.removeListenerSafe("UserGroup", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.removeListenerSafe("IssueLinkPrototype", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.removeListenerSafe("IssueTag", invalidateApplicableRulesCommonListener);
    EventsMultiplexerLegacy.removeListenerSafe("User", invalidateApplicableRulesUserListener);
    EventsMultiplexerLegacy.removeListenerSafe("Project", invalidateApplicableRulesProjectListener);
  }

  /**
   * Reads the cache only, never loads; it can return NOTHING for an earlier failed load, and
   * returns null for scripts that are not predefined and unmodified.
   */
  public Object getPredefinedRuleDontCreate(Entity ruleEntity, String fqName) {
    if (!((ScriptImpl) DnqUtils.getPersistentClassInstance(ruleEntity, "Script")).isPredefinedUnmodified(ruleEntity)) {
      return null;
    }

    return doGetPredefinedRuleDontCreate(fqName);
  }

  /**
   * Turns a cached failure into null, so callers cannot tell a failed load from a modified script.
   */
  public Rule getPredefinedRule(Entity ruleEntity) {
    Object result = getPredefinedRuleOrNothing(ruleEntity);
    if (result == NOTHING) {
      return null;
    }
    return (Rule) result;
  }

  /**
   * Example: the first call for an unmodified predefined script finds nothing cached, loads the
   * rule, and stores either the rule or NOTHING; later calls return that entry without loading
   * again.
   */
  public Object getPredefinedRuleOrNothing(Entity ruleEntity) {
    String fqName = ((ScriptImpl) DnqUtils.getPersistentClassInstance(ruleEntity, "Script")).getFullName(ruleEntity).toString();

    if (!((ScriptImpl) DnqUtils.getPersistentClassInstance(ruleEntity, "Script")).isPredefinedUnmodified(ruleEntity)) {
      return null;
    }

    Object rule = doGetPredefinedRuleDontCreate(fqName);

    if (rule == null) {
      // Keeps the key built here the same as the one doGetPredefinedRuleDontCreate builds, e.g.
      // the clone name followed by "en_US".
      if (equalsFqName(fqName, "@jetbrains/youtrack-workflow-clone-issue/clone")) {
        fqName += ApplicationMetaDataImpl.getLocale().toString();
      }

      // RuntimeExceptions from loading are logged, not thrown. The failure is cached as NOTHING.
      try {
        rule = WorkflowRuleMethods.loadRule(ruleEntity);
      } catch (RuntimeException e) {
        // The error is only logged; rule stays null and NOTHING is cached below.
        if (log.isErrorEnabled()) {
          log.error("Can't load predefined rule " + fqName, e);
        }
      }
      if (rule != null) {
        MapSequence.fromMap(rules).put(fqName, rule);
      } else {
        MapSequence.fromMap(rules).put(fqName, NOTHING);
      }
    }
    return rule;
  }

  private Object doGetPredefinedRuleDontCreate(String fqName) {
    // the clone rule is cached separately for each locale
    if (equalsFqName(fqName, "@jetbrains/youtrack-workflow-clone-issue/clone")) {
      fqName += ApplicationMetaDataImpl.getLocale().toString();
    }
    return MapSequence.fromMap(rules).get(fqName);
  }

  /**
   * Keeps cached rules whose key is one of the attached scripts' full names; the clone rule counts
   * only if it is attached and its key ends with the given locale's string.
   */
  public Iterable<Rule> getPredefinedRulesForProject(Entity project, final Locale locale, Iterable<Entity> attachedRules) {
    final Set<String> names = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(attachedRules).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((ScriptImpl) DnqUtils.getPersistentClassInstance(it, "Script")).getFullName(it).toString();
      }
    }));
    return MapSequence.
      fromMap(rules).
      where(new IWhereFilter<IMapping<String, Object>>() {
        public boolean accept(IMapping<String, Object> it) {
          // Failed loads never reach the result, so the cast to Rule below is reached only for
          // rule values.
          if (it.value() == NOTHING) {
            return false;
          }
          String key = it.key();
          if (key.startsWith("@jetbrains/youtrack-workflow-clone-issue/clone")) {
            return names.contains("@jetbrains/youtrack-workflow-clone-issue/clone") && key.endsWith(locale.toString());
          } else {
            return names.contains(key);
          }
        }
      }).
      select(new ISelector<IMapping<String, Object>, Rule>() {
        public Rule select(IMapping<String, Object> it) {
          return (Rule) it.value();
        }
      });
  }

  /**
   * Returns every loaded rule except failures, with only the clone entry for the given locale;
   * nothing is filtered by project.
   */
  Iterable<Object> getPredefinedRules(final Locale locale) {
    return MapSequence.fromMap(rules).
      where(new IWhereFilter<IMapping<String, Object>>() {
        public boolean accept(IMapping<String, Object> it) {
          if (it.value() == NOTHING) {
            return false;
          }

          String key = it.key();
          if (key.startsWith("@jetbrains/youtrack-workflow-clone-issue/clone")) {
            return key.endsWith(locale.toString());
          }

          return true;
        }
      }).select(new ISelector<IMapping<String, Object>, Object>() {
        public Object select(IMapping<String, Object> it) {
          return it.value();
        }
      });
  }

  /**
   * Merges the field-to-machine maps of the project's attached scripts. If two scripts map the same
   * field, the one visited last wins, and HashMap order is unspecified.
   */
  public Map<String, StateMachine> getStateMachineFields(Entity project) {
    Iterable<Entity> scripts = ScriptUsageImpl.getAttached(project);
    Iterable<String> names = Sequence.fromIterable(scripts).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((ScriptImpl) DnqUtils.getPersistentClassInstance(it, "Script")).getFullName(it).toString();
      }
    });

    final Map<String, StateMachine> ret = MapSequence.fromMap(new HashMap<String, StateMachine>());
    MapSequence.fromMap(stateMachineFields).
      where(new IWhereFilter<IMapping<String, Map<String, StateMachine>>>() {
        public boolean accept(IMapping<String, Map<String, StateMachine>> it) {
          // Only state-machine maps whose key is the full name of a script attached to the project
          // take part in the merge.
          return Sequence.fromIterable(names).contains(it.key());
        }
      }).
      visitAll(new IVisitor<IMapping<String, Map<String, StateMachine>>>() {
        public void visit(IMapping<String, Map<String, StateMachine>> it) {
          MapSequence.fromMap(it.value()).visitAll(new IVisitor<IMapping<String, StateMachine>>() {
            public void visit(IMapping<String, StateMachine> fieldToMachines) {
              MapSequence.fromMap(ret).put(fieldToMachines.key(), fieldToMachines.value());
            }
          });
        }
      });
    return ret;
  }

  /**
   * Both comparisons are strict, so the stage that ends refactorings and the shutting-down stage
   * are outside the window.
   */
  public static boolean isCorrectStage() {
    ApplicationState state = ((ApplicationStateHolder) ServiceLocator.getBean("applicationStateHolder")).get();
    return (state.isLaterThan(ApplicationState.REFACTORINGS_FINISHED) && state.isEarlierThan(ApplicationState.SHUTTING_DOWN));
  }

  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null name.
   */
  private static boolean equalsFqName(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
