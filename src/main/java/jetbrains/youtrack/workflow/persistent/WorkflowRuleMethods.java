/*
 * Static helpers that turn stored script entities into workflow rules and manage which projects a
 * script is attached to. getRule and isApplicable go through the "loadedRulesLocal" bean. loadRule
 * builds a rule in one of three ways: MPS packages go to the Rhino loader through loadMpsRule,
 * some import and scripting API packages and blank scripts yield null, and any other script is
 * evaluated by the "workflowRuleRunner" bean, which leaves its exported rule in the evaluation
 * status. An attachment is a ScriptUsage entity that links a script to a project and carries an
 * "enabled" flag. attach and detach toggle that flag instead of deleting, so an existing usage is
 * reused.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.SimpleEvalStatus;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams;
import jetbrains.youtrack.workflow.model.RhinoRuleLoader;
import jetbrains.youtrack.workflow.model.Rule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkflowRuleMethods {

  protected static Log log = LogFactory.getLog(WorkflowRuleMethods.class);

  /**
   * Returns the rule the loadedRulesLocal bean holds for the script, or null when the lookup
   * throws; the failure is logged at warn level with the script name and is not rethrown.
   */
  public static Rule getRule(final Entity script) {
    Rule rule = null;
    try {
      rule = ((LoadedRulesLocal)ServiceLocator.getBean("loadedRulesLocal")).getRule(script);
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Can't load rule " + PrimitiveAssociationSemantics.get(script, "name", String.class, null), e);
      }
    }
    return rule;
  }

  /**
   * A lookup failure counts as not applicable, so a script whose rule cannot be loaded is never
   * applied to any project.
   */
  public static boolean isApplicable(final Entity script, final Entity project) {
    Rule rule;
    try {
      rule = ((LoadedRulesLocal)ServiceLocator.getBean("loadedRulesLocal")).getRule(script);
    } catch (Exception e) {
      return false;
    }
    return ((LoadedRulesLocal)ServiceLocator.getBean("loadedRulesLocal")).isApplicable(project, rule);
  }

  /**
   * Returns null for the excluded packages, for a blank body, and when evaluation exports no rule;
   * otherwise returns the exported rule owned by the script. As a side effect the stored title may
   * be overwritten.
   */
  static Rule loadRule(final Entity script) {
    if (((WorkflowImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(script, "workflow"), "Workflow")).
        isMpsPackage(AssociationSemantics.getToOne(script, "workflow"))) {
      return loadMpsRule(script);
    }

    // the import and scripting API packages are not loaded as rules
    if (isEqual(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(script, "workflow"), "name", String.class, null), "jetbrains/youtrack/imports/jira") || isEqual(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(script, "workflow"), "name", String.class, null), "@jetbrains/youtrack-scripting-api-import") || isEqual(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(script, "workflow"), "name", String.class, null), "@jetbrains/youtrack-scripting-api")) {
      return null;
    }


    // Trimming first makes a body of only whitespace, such as "  \n", count as empty, so the
    // runner is not invoked for it.
    if (isEmpty(trimOrNull(PrimitiveAssociationSemantics.getBlobAsString(script, "script")))) {
      return null;
    }

    // A fresh status is used for each load; the runner's transform stores the rule in it under
    // RULE_EXPORT_ID.
    SimpleEvalStatus status = new SimpleEvalStatus();
    ((WorkflowRuleRunner)ServiceLocator.getBean("workflowRuleRunner")).run(script, new SimpleEvalParams(), status);
    Rule rule = (Rule)status.getOutput(WorkflowRuleRunner.RULE_EXPORT_ID);
    if (rule == null) {
      return null;
    }
    // Keeps the persisted title in step with the rule's title. The null-safe comparison means that
    // a null title and a null rule title cause no write.
    if (isNotEqual(PrimitiveAssociationSemantics.get(script, "title", String.class, null), rule.title)) {
      PrimitiveAssociationSemantics.set(script, "title", rule.title, String.class);
    }
    rule.setOwner(script);
    return rule;

  }

  /**
   * The rule is loaded from the script body under the script's full name. Any loader exception is
   * logged and rethrown as a LocalizedLogicException built from that name and the exception
   * message, unlike getRule, which swallows errors.
   */
  static Rule loadMpsRule(final Entity script) {
    final String fqName = ((ScriptImpl)DnqUtils.getPersistentClassInstance(script, "Script")).getFullName(script).toString();
    try {
      Rule rule = ((RhinoRuleLoader)ServiceLocator.getBean("ruleLoader")).load(PrimitiveAssociationSemantics.getBlobAsString(script, "script"), fqName);
      rule.setOwner(script);
      return rule;
    } catch (Exception e) {
      LocalizationObject cause = Rule.localizationObject(fqName, e.getMessage());
      if (log.isErrorEnabled()) {
        log.error(cause.getDefaultMessage(), e);
      }
      throw new LocalizedLogicException(cause, e);
    }

  }

  /**
   * Maps each active usage to its project, so the result follows getActiveUsages one element per
   * usage.
   */
  public static Iterable<Entity> getAttachedProjects(final Entity script) {
    return Sequence.<Entity>fromIterable(getActiveUsages(script)).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return AssociationSemantics.getToOne(it, "project");
      }

    });
  }

  /**
   * A usage is active only when its enabled flag is true and its linked project is not archived.
   */
  public static Iterable<Entity> getActiveUsages(final Entity script) {
    return QueryOperations.query(null, "ScriptUsage", new And(new And(new LinkEqual("script", script), new UnaryNot(new LinksEqualDecorator("project", new PropertyEqual("archived", true), "Project"))), new PropertyEqual("enabled", true)));
  }

  /**
   * An archived project yields an empty Script query up front; otherwise the result is the scripts
   * of the project's enabled usages.
   */
  public static Iterable<Entity> getAttachedScripts(final Entity project) {
    Iterable<Entity> result = null;
    if (((ProjectImpl)DnqUtils.getPersistentClassInstance(project, "Project")).isArchived(project)) {
      result = QueryOperations.empty("Script");
    } else {
      Iterable<Entity> usages = QueryOperations.<Entity>query(null, "ScriptUsage", new And(new LinkEqual("project", project), new PropertyEqual("enabled", true)));
      result = Sequence.<Entity>fromIterable(usages).select(new ISelector<Entity, Entity>() {
        public Entity select(Entity it) {
          return AssociationSemantics.getToOne(it, "script");
        }

      });
    }
    return result;
  }

  /**
   * Only the first usage for the script and project pair is considered. An existing usage is
   * re-enabled, and a new one is created only when none exists.
   */
  public static Entity attach(final Entity script, final Entity project) {
    final Entity usage = QueryOperations.getFirst(QueryOperations.query(null, "ScriptUsage", new And(new LinkEqual("script", script), new LinkEqual("project", project))));

    if (!(EntityOperations.equals(usage, null))) {
      PrimitiveAssociationSemantics.set(usage, "enabled", true, Boolean.class);
    } else {
      return ScriptUsageImpl.constructor(project, script);
    }
    return usage;
  }

  /**
   * Disables the first usage for the pair. When the pair was never attached, nothing changes and
   * the empty lookup result is returned.
   */
  public static Entity detach(final Entity script, final Entity project) {
    final Entity usage = QueryOperations.getFirst(QueryOperations.query(null, "ScriptUsage", new And(new LinkEqual("script", script), new LinkEqual("project", project))));

    if (!(EntityOperations.equals(usage, null))) {
      PrimitiveAssociationSemantics.set(usage, "enabled", false, Boolean.class);
    }
    return usage;
  }

  /**
   * Reads the parameter from the first usage for the pair, whether or not that usage is enabled.
   */
  public static Entity getParameter(final Entity script, final Entity project, final String declaredName) {
    final Entity scriptUsage = QueryOperations.getFirst(QueryOperations.query(null, "ScriptUsage", new And(new LinkEqual("script", script), new LinkEqual("project", project))));

    return ((ScriptUsageImpl)DnqUtils.getPersistentClassInstance(scriptUsage, "ScriptUsage")).getParameter(declaredName, scriptUsage);
  }

  public static Entity setParameter(final Entity script, final Entity project, final String declaredName, final String actualName) {

    final Entity scriptUsage = QueryOperations.getFirst(QueryOperations.query(null, "ScriptUsage", new And(new LinkEqual("script", script), new LinkEqual("project", project))));

    return ((ScriptUsageImpl)DnqUtils.getPersistentClassInstance(scriptUsage, "ScriptUsage")).setParameter(declaredName, actualName, scriptUsage);
  }

  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null.
   */
  private static boolean isEqual(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);

  }

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }


  public static String trimOrNull(String s) {
    return (s == null ? null : s.trim());
  }

  /**
   * Exact negation of isEqual, with the same null handling.
   */
  private static boolean isNotEqual(Object a, Object b) {
    return (a != null ? a.equals(b) == false : a != b);

  }
}
