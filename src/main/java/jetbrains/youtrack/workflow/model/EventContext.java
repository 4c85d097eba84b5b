/*
 * Binds a workflow run to one issue wrapper and, when built from a rule, to that rule's
 * requirements and full name. The project and the silent flag are derived on demand rather than
 * stored. The project is read through the issue's "project" link. The silent flag compares the
 * event listener's current marker with the silent-apply marker bean.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.event.EventMarker;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.wrappers.IssueWrapper;
import jetbrains.youtrack.workflow.requirement.TypeRequirement;

public class EventContext extends AbstractWorkflowContext {
  private IssueWrapper myIssue;
  private List<TypeRequirement> myRequirements;

  public EventContext() {
  }

  public EventContext(IssueWrapper issueWrapper) {
    this();
    setIssue(issueWrapper);
  }

  /**
   * A null rule is allowed: requirements then stay null and no rule name is set.
   */
  public EventContext(final Entity issue, final Rule rule) {
    this();
    setIssue(new IssueWrapper(this, issue));
    if (rule != null) {
      setRequirements(Sequence.fromIterable(rule.getRequirements()).toListSequence());
      setRuleFqName(rule.fullName.toString());
    }
  }

  @Override
  public String toString() {
    String issueId = "<no issue>";
    if (getIssue() != null) {
      final Entity entity = getIssue().getEntity();
      if (!(EntityOperations.equals(entity, null))) {
        // The entity is cast to "Issue" and its id is read from the persistent Issue class
        // instance for that entity.
        issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(entity, "Issue"), "Issue")).getId(DnqUtils.cast(entity, "Issue"));
      }
    }
    return "issue: " + issueId;
  }

  public boolean isEmpty() {
    return false;
  }

  @Override
  public Entity getProject() {
    // Requires an issue to be set, which the no-argument constructor leaves null.
    return AssociationSemantics.<Entity>getToOne(getIssue().getIssue(), "project");
  }

  public boolean isSilent() {
    // Reference comparison: silent only when the very same marker bean instance is the one
    // currently added.
    return ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).getCurrentMarkerAdded() == ((EventMarker) ServiceLocator.getBean("silentApplyEventMarker"));
  }

  public IssueWrapper getIssue() {
    return myIssue;
  }

  private void setIssue(IssueWrapper value) {
    myIssue = value;
  }

  public List<TypeRequirement> getRequirements() {
    return myRequirements;
  }

  public void setRequirements(List<TypeRequirement> value) {
    myRequirements = value;
  }
}
