// Stand-in for the host's script wrappers: an issue as scripts see it: its properties, its
// project's custom fields (also under issue.fields) and links by name, issue.id (e.g. "DEMO-1"),
// issue.isReported and issue.copy(); see README, "Stand-ins".
package jetbrains.youtrack.scripts.wrappers;

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype;
import jetbrains.charisma.persistent.LoggedInUserFunctions;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.persistent.XdIssue;
import jetbrains.youtrack.persistent.XdUser;
import jetbrains.youtrack.scripts.model.AbstractScriptingContext;

import kotlinx.dnq.XdModel;

import org.mozilla.javascript.Scriptable;

public class IssueWrapper extends PersistentEntityWrapper {
  public IssueWrapper(AbstractScriptingContext context, Entity issue) {
    super(context, issue);
  }

  public Entity getIssue() {
    return getEntity();
  }

  /** Custom fields are those of the issue's project. */
  @Override
  protected Entity getProject() {
    return getEntity().getLink("project");
  }

  private XdIssue xdIssue() {
    return (XdIssue) XdModel.INSTANCE.wrap(getEntity());
  }

  @Override
  protected Object extraMember(String name) {
    switch (name) {
      case "fields":
        return new IssueFields(this);
      case "id":
        return xdIssue().getIdReadable();
      case "isReported":
        return !xdIssue().isDraft();
      case "copy":
        return function(name, args -> copy());
      default:
        return NOT_FOUND;
    }
  }

  /**
   * issue.copy(): a new issue of the same project with this one's summary, description and field
   * values, reported by the current user.
   */
  public IssueWrapper copy() {
    XdIssue issue = xdIssue();
    Entity user = LoggedInUserFunctions.getLoggedInUserOrNull();
    XdIssue copy = XdIssue.Companion.create(issue.getProject(), issue.getSummary(), user == null ? null : (XdUser) XdModel.INSTANCE.wrap(user));
    copy.setDescription(issue.getDescription());
    for (XdCustomFieldPrototype prototype : issue.getFieldPrototypes()) {
      copy.setFieldValue(prototype, issue.getFieldValue(prototype));
    }
    return new IssueWrapper(getContext(), copy.getEntity());
  }

  @Override
  protected String presentation(boolean localized) {
    return xdIssue().getIdReadable();
  }

  /** issue.fields: the issue's fields by name, with isChanged, becomes, oldValue and was. */
  public static class IssueFields extends AbstractScriptable {
    private final IssueWrapper issue;

    public IssueFields(IssueWrapper issue) {
      this.issue = issue;
    }

    @Override
    protected Object getMember(String name, Scriptable scope) {
      switch (name) {
        case "isChanged":
          return function(name, args -> issue.isChanged(String.valueOf(args[0])));
        case "becomes":
          return function(name, args -> issue.becomes(String.valueOf(args[0]), args.length > 1 ? args[1] : null));
        case "oldValue":
          return function(name, args -> issue.getOldValue(String.valueOf(args[0])));
        case "was":
          return function(name, args -> issue.isChanged(String.valueOf(args[0]))
              && sameValue(issue.getOldValue(String.valueOf(args[0])), args.length > 1 ? args[1] : null));
        default:
          return issue.hasProperty(name) ? issue.get(name) : NOT_FOUND;
      }
    }

    @Override
    protected void putMember(String name, Object value) {
      issue.set(name, value);
    }

    @Override
    public String toString() {
      return "fields of " + issue;
    }
  }
}
