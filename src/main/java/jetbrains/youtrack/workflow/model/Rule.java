/*
 * Base class for workflow rules. Each rule is tied to a persisted script by its full name, which
 * is used to look up the script entity and its attached projects, and which also drives equality
 * and hashing. Subclasses decide through canHandleEvent and handle whether and how to react to an
 * event, and withLogging wraps such a call so that log lines carry the script id and rule name.
 * When a rule throws, wrapRuntimeException turns the exception into a LogicException shaped for
 * its context: a plain wrapper, an HTML message for the web UI built from the private link and
 * contact helpers, or localized text naming the workflow owner.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.workflow.exceptions.UnknownFieldException;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.CompositeLocalizationObject;
import jetbrains.mps.internationalization.runtime.IdentityLocalizationObject;
import jetbrains.mps.internationalization.runtime.Localization;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingDataStore;
import jetbrains.youtrack.core.persistent.IssueFolderImpl;
import jetbrains.youtrack.core.persistent.ProjectImpl;
import jetbrains.youtrack.core.security.Operation;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;
import jetbrains.youtrack.scripts.sandbox.Logger;
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver;
import jetbrains.youtrack.scripts.wrappers.ValueResolveUtil;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleMethods;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleRunner;
import jetbrains.youtrack.workflow.requirement.TypeRequirement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.Nullable;
import org.mozilla.javascript.EcmaError;

import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public abstract class Rule {
  protected static Log log = LogFactory.getLog(Rule.class);

  /**
   * Filled only by addRequirements, which appends to it; read by getRequirements and
   * startListenGlobalRequirements.
   */
  public List<TypeRequirement> requirements = ListSequence.fromList(new ArrayList<TypeRequirement>());

  /**
   * Stays null until setOwner runs, and returns to null after reset; the script lookup, equals,
   * hashCode and the HTML helpers all read it.
   */
  protected ScriptFullName fullName;

  public String title;

  public Rule() {
  }

  /**
   * Only the display name is set here; fullName stays null until setOwner is called.
   */
  public Rule(String name) {
    setName(name);
  }

  public Iterable<TypeRequirement> getRequirements() {
    return requirements;
  }

  /**
   * Before an owner is set, or after reset, no lookup is made and null is returned.
   */
  public Entity getScriptEntity() {
    if (fullName == null) {
      return null;
    }
    return ScriptImpl.find(fullName);
  }

  /**
   * Appends rather than replaces, keeping duplicates, and returns this so calls can be chained.
   */
  public Rule addRequirements(final Iterable<TypeRequirement> requirements) {
    ListSequence.fromList(this.requirements).addSequence(Sequence.fromIterable(requirements));
    return this;
  }

  /**
   * For each requirement not named "Issue", registers a listener on the entity type that
   * requirement names. When an entity of that type is removed asynchronously, the listener
   * resolves each required value again. Requirements named "Issue" get no listener.
   */
  public void startListenGlobalRequirements() {
    for (final TypeRequirement requirement : ListSequence.fromList(requirements)) {
      if (isNotEqual(requirement.getName(), "Issue")) {
        // The resolver is built once per requirement, outside the listener, and is shared by every
        // removal event that the listener later receives.
        final EntityValueResolver valueResolver = ServiceLocator.<ValueResolveUtil>getBean("valueResolveUtil").getEntityValueResolver(null, requirement.getName(), requirement.getMultiple());
        EventsMultiplexerLegacy.getInstance().addListener(requirement.getName(), new EntityAdapter<Entity>() {
          @Override
          public void removedAsync(Entity removed) {
            for (String value : Sequence.fromIterable(requirement.getValues())) {
              valueResolver.resolveEnumReference(value);
            }
            super.removedAsync(removed);
          }
        });
      }
    }
  }

  public abstract boolean handle(Event event, EventContext context);


  /**
   * Derives the full name from the owner script entity. Setting the same name again is allowed,
   * but a different name while one is set throws IllegalStateException. For example, owner a/b
   * followed by owner a/c throws, while reset() followed by a/c is accepted.
   */
  public void setOwner(Entity owner) {
    final ScriptFullName fullName = DnqUtils.<ScriptImpl>getPersistentClassInstance(owner, "Script").getFullName(owner);
    if (isNotEqual(this.fullName, fullName) && this.fullName != null) {
      throw new IllegalStateException("Can't overwrite owner: " + this.fullName + " -> " + fullName);
    }
    this.fullName = fullName;
  }

  /**
   * Uses the script entity found from fullName, so the result depends on setOwner having been
   * called.
   */
  public Iterable<Entity> getProjects() {
    return WorkflowRuleMethods.getAttachedProjects(this.getScriptEntity());
  }

  public Log getLogger() {
    return ServiceLocator.<WorkflowRuleRunner>getBean("workflowRuleRunner").getLogger();
  }

  /**
   * Only full names are compared, so instances of two different subclasses with the same full name
   * are equal, and two rules without an owner are equal too.
   */
  @Override
  public boolean equals(Object object) {
    if (!(object instanceof Rule)) {
      return false;
    }
    return nullSafeEquals(fullName, ((Rule) object).fullName);
  }

  /**
   * Hashes the string form of the full name, so rules that are equal hash alike; this expects an
   * owner to have been set.
   */
  @Override
  public int hashCode() {
    return fullName.toString().hashCode();
  }

  @Override
  public String toString() {
    return getClass().getName() + "@" + fullName.toString();
  }

  /**
   * A null-tolerant counterpart of fullName.toString(), returning null when no owner is set.
   */
  public String getFqName() {
    if (fullName == null) {
      return null;
    }
    return fullName.toString();
  }

  /**
   * Turns a rule's runtime exception into a LogicException. A WorkflowException is returned
   * unchanged and not logged. Anything else is logged with the issue id, or "[no issue]", and with
   * the exception message for EcmaError, otherwise a generic text. An empty context yields a bare
   * LocalizedLogicException. During web request processing the result carries HTML from
   * getUIErrorMessage. Otherwise the result is a composite text: a header line, the message with a
   * trailing period, and a line naming the workflow owner to contact.
   */
  protected LogicException wrapRuntimeException(final RuntimeException ex, EventContext eventContext) {
    if (ex instanceof WorkflowException) {
      return (WorkflowException) ex;
    }
    if (log.isErrorEnabled()) {
      log.error("Processing issue " + (eventContext.getIssue() != null ? DnqUtils.<IssueImpl>getPersistentClassInstance(eventContext.getIssue().getIssue(), "Issue").getId(eventContext.getIssue().getIssue()) : "[no issue]") + ":" + (ex instanceof EcmaError ? ex.getMessage() : "Workflow runtime exception"), ex);
    }
    if (eventContext.isEmpty()) {
      return new LocalizedLogicException(ex);
    }
    // Past the emptiness check, the context's issue is read without a null test, and it fills the
    // {1} slot next to the full name.
    Localization header = new LocalizationObject("Rule.Workflow_rule_{0}_threw_an_exception_when_processing_issue_{1}", new Object[]{fullName.toString(), eventContext.getIssue().getIssue()});
    if (BaseApplication.isInsideRequestProcessing()) {
      return new WorkflowUILogicException(header.getDefaultMessage(), getUIErrorMessage(ex, eventContext), ex);
    }
    CompositeLocalizationObject l10nMessage = new CompositeLocalizationObject();
    IdentityLocalizationObject newLine = new IdentityLocalizationObject("\n");
    l10nMessage.append(header);
    l10nMessage.append(newLine);
    l10nMessage.append(new IdentityLocalizationObject(ex.getMessage() + "."));
    l10nMessage.append(newLine);
    // Finds the workflow that contains this rule's script, and then that workflow's owner, who is
    // named in the contact line.
    final Entity workflow = AssociationSemantics.getToOne(getScriptEntity(), "workflow");
    final Entity owner = DnqUtils.<WorkflowImpl>getPersistentClassInstance(workflow, "Workflow").getOwner(workflow);
    l10nMessage.append(new LocalizationObject("Rule.Contact_rule_owner_{0}_for_futher_information", new Object[]{DnqUtils.<UserImpl>getPersistentClassInstance(owner, "User").getVisibleNameWithLoginAndEmail(owner)}));
    return new LocalizedLogicException(l10nMessage, ex);
  }

  /**
   * Clears the owner so setOwner can accept a different script; afterwards getScriptEntity and
   * getFqName return null.
   */
  public void reset() {
    this.fullName = null;
  }

  public abstract boolean canHandleEvent(Event event, EventContext eventContext);

  @Nullable
  public Entity getOnBehalfOfUser() {
    return null;
  }

  /**
   * An UnknownFieldException gets a message naming the missing field and how to attach it; any
   * other exception gets the generic error message.
   */
  private String getUIErrorMessage(RuntimeException e, final EventContext context) {
    final String message;
    if (e instanceof UnknownFieldException) {
      message = getUnknownFieldErrorMessage((UnknownFieldException) e, context);
    } else {
      message = getRuntimeErrorMessage(e, context);
    }
    return message;
  }

  /**
   * Builds a span whose localized text fills {0} with the workflow and {1} with the bold,
   * HTML-escaped exception message. This is followed by a line break and a contact block. The
   * project, the edit link and the contact are computed once, before rendering.
   */
  private String getRuntimeErrorMessage(final RuntimeException e, final EventContext context) {
    final Entity contextIssue = context.getIssue().getIssue();
    final Entity project = AssociationSemantics.getToOne(contextIssue, "project");
    final String linkToEditWorkflows = getHtmlLinkToEditWorkflow(project);
    final Entity contact = findContact(project);

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span style=\"font-weight: normal\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Rule.Workflow_{0}_reports_error_{1}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            // Users allowed to update the project see a link to its workflow tab; others see the
            // package name in bold, with the full name as a tooltip.
            if (DnqUtils.<ProjectImpl>getPersistentClassInstance(project, "Project").isAccessible(Operation.UPDATE, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), project)) {
              builderContext.append(linkToEditWorkflows);
            } else {
              builderContext.appendIndent();
              builderContext.append("<span class=\"bold\" title=\"");
              builderContext.append(HtmlStringUtil.html(fullName.toString()));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(fullName.getPkg()));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.append(HtmlStringUtil.html(e.getMessage()));
            builderContext.append("</span>");
          }
        }});
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        // The contact block is left out when the current user is the chosen contact.
        if (!(EntityOperations.equals(ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), contact))) {
          builderContext.append(getHtmlContact(contact, e));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }, false);

  }

  /**
   * Renders the localized line asking the user to contact the given person, then adds a mailto
   * anchor only when that user has an email. The mail subject is a localized text naming the
   * rule's package, and the whole href is HTML-escaped.
   */
  private String getHtmlContact(final Entity user, final RuntimeException e) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Rule.Contact_project_admin_{0}", builderContext, new Object[]{DnqUtils.<UserImpl>getPersistentClassInstance(user, "User").getVisibleName(user)});
        if (PrimitiveAssociationSemantics.get(user, "email", String.class, null) != null) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"");
          builderContext.append(HtmlStringUtil.html(new StringBuilder().append("mailto:").append(PrimitiveAssociationSemantics.get(user, "email", String.class, null)).append("?subject=").append(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("Rule.Problem_with_workflow", new Object[]{fullName.getPkg()})).toString()));
          builderContext.append("\"></a>");
          builderContext.appendNewLine();
        }
      }
    }, false);
  }

  /**
   * Picks a contact in a fixed order: the project leader, then the owner of the rule's workflow,
   * then the root user from UserService. A candidate is taken only if it is not removed and its
   * email is non-empty. For example, a leader with an empty email and an owner with an email
   * yields the owner.
   */
  private Entity findContact(final Entity project) {
    final Entity leader = AssociationSemantics.getToOne(project, "leader");
    if (!EntityOperations.isRemoved(leader) && isNotEmptyLeaderEmail(PrimitiveAssociationSemantics.get(leader, "email", String.class, null))) {
      return leader;
    }
    final Entity script = this.getScriptEntity();
    final Entity ownerUser = DnqUtils.<WorkflowImpl>getPersistentClassInstance(AssociationSemantics.getToOne(script, "workflow"), "Workflow").getOwner(AssociationSemantics.getToOne(script, "workflow"));
    if (!EntityOperations.isRemoved(ownerUser) && isNotEmptyOwnerEmail(PrimitiveAssociationSemantics.get(ownerUser, "email", String.class, null))) {
      return ownerUser;
    }
    return ServiceLocator.<UserService>getBean("userService").getRoot();
  }

  /**
   * Builds the HTML for a rule that needs a field the project lacks. The localized text fills {0}
   * with the workflow, {1} with the bold field name and a trailing comma, and {2} with the
   * project's fields link or its bold name. A line break then follows, with either repair advice
   * or a contact block.
   */
  private String getUnknownFieldErrorMessage(final UnknownFieldException e, final EventContext context) {
    final Entity contextIssue = context.getIssue().getIssue();
    final Entity project = AssociationSemantics.getToOne(contextIssue, "project");
    final String linkToEditWorkflows = getHtmlLinkToEditWorkflow(project);
    final String linkToEditFields = getHtmlLinkToEditFields(project);
    // Issue fields are named bare, while other fields are qualified by entity type; for example,
    // entity type User and field Team give "User.Team".
    final String fieldName = (e.isIssueField() ? e.getFieldName() : e.getEntityType() + "." + e.getFieldName());

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span style=\"font-weight: normal\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Rule.Workflow_{0}_requires_field_{1}that_is_not_attached_to_project_{2}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            if (DnqUtils.<ProjectImpl>getPersistentClassInstance(project, "Project").isAccessible(Operation.UPDATE, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), project)) {
              builderContext.append(linkToEditWorkflows);
            } else {
              builderContext.appendIndent();
              builderContext.append("<span class=\"bold\" title=\"");
              builderContext.append(HtmlStringUtil.html(fullName.toString()));
              builderContext.append("\">");
              builderContext.append(HtmlStringUtil.html(fullName.getPkg()));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.append("<span class=\"bold\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(fieldName));
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append(", ");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
          }
        }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            if (DnqUtils.<ProjectImpl>getPersistentClassInstance(project, "Project").isAccessible(Operation.UPDATE, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), project)) {
              builderContext.append(linkToEditFields);
            } else {
              builderContext.appendIndent();
              builderContext.append("<span class=\"bold\">");
              // Falls back to IssueFolderImpl.getNullName() when the project has no name.
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(project, "name", String.class, IssueFolderImpl.getNullName())));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          }
        }});
        builderContext.appendIndent();
        builderContext.append("<br/>");
        builderContext.appendNewLine();
        // Users allowed to update the project get advice linking to both the workflow and fields
        // tabs; others get the contact chosen by findContact.
        if (DnqUtils.<ProjectImpl>getPersistentClassInstance(project, "Project").isAccessible(Operation.UPDATE, ServiceLocator.<CurrentUserProvider>getBean("currentUser").get(), project)) {
          ServiceLocator.<Localizer>getBean("localizer").localizedMsgForTemplateContent("Rule.Detach_workflow_{0}_from_project_or_attach_custom_{1}_field_to_project_{2}", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append(linkToEditWorkflows);
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append("<span class=\"bold\">");
              builderContext.append(HtmlStringUtil.html(fieldName));
              builderContext.append("</span>");
            }
          }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.append(linkToEditFields);
            }
          }});
        } else {
          builderContext.append(getHtmlContact(findContact(project), e));
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Returns the project's Ring id when the Ring lookup yields one; a null result or any Throwable
   * falls back to the entity's local id string.
   */
  public String getProjectId(final Entity project) {
    try {
      String projectId = ServiceLocator.<RingDataStore>getBean("ringDataStore").getProjectRingId(project);
      if (projectId != null) {
        return projectId;
      }
    } catch (Throwable ignored) {
      // fall back to the local entity id
    }
    return project.toIdString();
  }

  /**
   * Returns the call's result. While the call runs, the log4j MDC carries the script id and the
   * rule's name, not its full name. Both keys are removed in finally, whether the call returns or
   * throws, and also when they were never set.
   */
  public boolean withLogging(_FunctionTypes._return_P0_E0<? extends Boolean> call) {
    try {
      Entity script = getScriptEntity();
      // When no script entity is found, the call still runs, just without the MDC keys.
      if (!(EntityOperations.equals(script, null))) {
        MDC.put(Logger.MDC_SCRIPT_ID_KEY, script.getId().toString());
        MDC.put(Logger.MDC_ROOT_SCRIPT_NAME_KEY, getName());
      }
      return call.invoke();
    } finally {
      MDC.remove(Logger.MDC_ROOT_SCRIPT_NAME_KEY);
      MDC.remove(Logger.MDC_SCRIPT_ID_KEY);
    }
  }

  /**
   * Builds an anchor to the project's fields tab, using the project name as text; project id P1
   * gives the relative URL admin/editProject/P1?tab=fields.
   */
  private String getHtmlLinkToEditFields(final Entity project) {
    final String projectId = this.getProjectId(project);
    final String projectFieldsUrl = "admin/editProject/" + projectId + "?tab=fields";

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a href=\"");
        builderContext.append(HtmlStringUtil.html(projectFieldsUrl));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(project, "name", String.class, IssueFolderImpl.getNullName())));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Builds, inside _Txn.eval, an anchor to the project's workflow tab. The absolute URL is formed
   * from the full context path plus /admin/editProject/<id>?tab=workflow. The link text is the
   * rule's package, with the full name as its title.
   */
  private String getHtmlLinkToEditWorkflow(final Entity project) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        String projectId = getProjectId(project);
        final String projectWorkflowUrl = BaseApplication.getFullContextPath() + "/admin/editProject/" + projectId + "?tab=workflow";
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a title=\"");
            builderContext.append(HtmlStringUtil.html(fullName.toString()));
            builderContext.append("\" href=\"");
            builderContext.append(HtmlStringUtil.html(projectWorkflowUrl));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(fullName.getPkg()));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
        }, false);
      }
    });
  }

  /**
   * The display name is separate from fullName and is what withLogging puts in the MDC.
   */
  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  private String myName;

  /**
   * Builds the localized text for a script that failed to load, filling {0} with the qualified
   * rule name and {1} with the error message.
   */
  public static LocalizationObject localizationObject(String fqName, String message) {
    return new LocalizationObject("WorkflowRule.Error_while_loading_script_for_rule_{0}_{1}", new Object[]{fqName, message});
  }

  /**
   * True when exactly one argument is null or equals reports a difference; two nulls count as
   * equal.
   */
  private static boolean isNotEqual(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }

  /**
   * Two nulls are equal; a null and a non-null are not.
   */
  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  /**
   * True only for a non-null, non-empty string; "" gives false, while " " gives true.
   */
  public static boolean isNotEmptyLeaderEmail(String str) {
    return (str != null) && str.length() > 0;
  }

  /**
   * Same test as isNotEmptyLeaderEmail, used for the workflow owner's email in findContact.
   */
  public static boolean isNotEmptyOwnerEmail(String str) {
    return (str != null) && str.length() > 0;
  }
}
