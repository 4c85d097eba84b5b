/*
 * Evaluates a workflow script in the scripting sandbox so the rule it exports can be read back.
 * run captures the script's workflow, its name and newness, and the name and body of every rule in
 * that workflow. It then opens a new transaction, rebuilds the workflow with all its rules,
 * evaluates the requested script through the base runner, and reverts the transient session so the
 * rebuild is not kept. transform passes the evaluated scope to the "scriptOutputProcessor" bean
 * and stores any rule in the status under RULE_EXPORT_ID, where WorkflowRuleMethods.loadRule reads
 * it. initParentScope and initEnvironment add workflow-specific values and functions to the script
 * scopes.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.accessControl.AccessControlDomain;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.AbstractScriptRunner;
import jetbrains.youtrack.scripts.persistence.EvaluationStatus;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;
import jetbrains.youtrack.workflow.model.Assertion;
import jetbrains.youtrack.workflow.model.Message;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.ScriptOutputProcessor;
import jetbrains.youtrack.workflow.wrappers.WFLocalizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WorkflowRuleRunner extends AbstractScriptRunner {

  public static String RULE_EXPORT_ID = "exportedRule";
  private static Log logger = LogFactory.getLog(WorkflowRuleRunner.class);
  /**
   * Read once from the system property when the class loads; when true, run returns before
   * evaluating, so no rule is ever exported.
   */
  public static final boolean DISABLE_WORKFLOW = Boolean.getBoolean("jetbrains.youtrack.disableWorkflow");


  protected static Log log = LogFactory.getLog(WorkflowRuleRunner.class);


  public WorkflowRuleRunner() {
  }

  public void run(final Entity script, final AbstractEvaluationParameters params, final EvaluationStatus status) {
    if (DISABLE_WORKFLOW) {
      if (log.isWarnEnabled()) {
        log.warn("Workflow functionality is disabled. No script will be treated as a workflow rule");
      }
      return;
    }


    // Captured before _Txn.runNew. getRuleInfos builds a list with toListSequence, so the rule
    // data is fixed before the inner transaction starts.
    final Entity wf = AssociationSemantics.getToOne(script, "workflow");
    final boolean isNewWf = EntityOperations.isNew(wf);
    final String wfName = PrimitiveAssociationSemantics.get(wf, "name", String.class, null);
    final Iterable<RuleInfo> ruleInfos = getRuleInfos(script);

    _Txn.runNew(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        WorkflowRuleRunner.this.run(wf, isNewWf, wfName, ruleInfos, params, status);
        // The revert discards the workflow and scripts that fillRule created or changed, so
        // evaluation leaves stored data as it was; only the status keeps the result.
        DnqUtils.getCurrentTransientSession().revert();
      }
    });
  }

  /**
   * The first RuleInfo is always the script being run, because getRuleInfos puts it first and the
   * list is never empty. Its entity is the one evaluated, and the siblings are filled in so the
   * workflow has all its rules during evaluation.
   */
  private void run(Entity wf, boolean isNewWf, String wfName, Iterable<RuleInfo> ruleInfos, AbstractEvaluationParameters params, EvaluationStatus status) {
    // A workflow that is still new gets a freshly constructed one with the same name.
    final Entity workflow = (isNewWf) ? WorkflowImpl.constructor(wfName) : wf;
    final RuleInfo ruleInfo = Sequence.<RuleInfo>fromIterable(ruleInfos).first();
    Entity script = fillRule(ruleInfo, workflow);
    Sequence.<RuleInfo>fromIterable(ruleInfos).skip(1).visitAll(new IVisitor<RuleInfo>() {
      public void visit(RuleInfo it) {
        fillRule(it, workflow);
      }

    });

    super.run(script, params, status);
  }

  /**
   * When the processor yields no rule, nothing is stored in the status and the script's full name
   * is logged at debug level.
   */
  protected void transform(Entity script, Scriptable scope, EvaluationStatus status) {
    final Rule rule = (Rule)((ScriptOutputProcessor)ServiceLocator.getBean("scriptOutputProcessor")).process(PrimitiveAssociationSemantics.get(script, "name", String.class, null), scope);
    if (rule != null) {
      status.setOutput(RULE_EXPORT_ID, rule);
    } else {
      if (log.isDebugEnabled()) {
        log.debug(((ScriptImpl)DnqUtils.getPersistentClassInstance(script, "Script")).getFullName(script).toString() + " does not export a rule");
      }
    }
  }

  /**
   * Builds a list with the script first, followed by every other rule of its workflow. Each entry
   * holds the entity (null if new), the name and the body; for rules A, B and C run from B, the
   * list starts with B followed by A and C.
   */
  private Iterable<RuleInfo> getRuleInfos(final Entity script) {
    Iterable<RuleInfo> thisRule = Sequence.<RuleInfo>singleton(new RuleInfo((EntityOperations.isNew(script) ? null : script), PrimitiveAssociationSemantics.get(script, "name", String.class, null), PrimitiveAssociationSemantics.getBlobAsString(script, "script")));
    Iterable<RuleInfo> otherRules = Sequence.<Entity>fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(script, "workflow"), "rules")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, script));
      }

    }).select(new ISelector<Entity, RuleInfo>() {
      public RuleInfo select(Entity it) {
        return new RuleInfo((EntityOperations.isNew(it) ? null : it), PrimitiveAssociationSemantics.get(it, "name", String.class, null), PrimitiveAssociationSemantics.getBlobAsString(it, "script"));
      }

    });
    return Sequence.<RuleInfo>fromIterable(thisRule).concat(Sequence.<RuleInfo>fromIterable(otherRules)).toListSequence();
  }

  private Entity fillRule(RuleInfo ruleInfo, Entity workflow) {
    // A null entity gets a new Script. An existing one is reused and overwritten with the captured
    // body and name, then attached to the workflow's rules.
    Entity script = (EntityOperations.equals(ruleInfo.getRule(), null) ? ScriptImpl.constructor() : ruleInfo.getRule());
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "script", ruleInfo.getScript());
    PrimitiveAssociationSemantics.set(script, "name", ruleInfo.getName(), String.class);
    AggregationAssociationSemantics.setManyToOne(workflow, "rules", "workflow", script);
    return script;
  }

  public Log getLogger() {
    return logger;
  }

  public ContextFactory getContextFactory() {
    return (ScriptingContextFactory)ServiceLocator.getBean("workflowContextFactory");
  }

  public AccessControlDomain getAccessControlDomain() {
    return AccessControlDomain.WORKFLOW;
  }

  /**
   * Sets $$declareLinks to true in the parent scope after the base setup has run.
   */
  protected void initParentScope(ScriptableObject parentScope, AbstractEvaluationParameters params, EvaluationStatus status) {
    super.initParentScope(parentScope, params, status);
    parentScope.put("$$declareLinks", parentScope, true);
  }

  /**
   * Binds checkCondition, message, localize and getWorkflowUser into the environment, each one
   * backed by the class named beside it.
   */
  protected void initEnvironment(ScriptableObject env) {
    // READONLY, so scripts cannot reassign these functions.
    env.defineFunctionProperties(new String[]{"checkCondition"}, Assertion.class, ScriptableObject.READONLY);
    env.defineFunctionProperties(new String[]{"message"}, Message.class, ScriptableObject.READONLY);
    env.defineFunctionProperties(new String[]{"localize"}, WFLocalizer.class, ScriptableObject.READONLY);
    env.defineFunctionProperties(new String[]{"getWorkflowUser"}, WorkflowUserImpl.class, ScriptableObject.READONLY);
  }
}
