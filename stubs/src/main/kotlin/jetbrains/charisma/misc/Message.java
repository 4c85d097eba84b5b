// Stand-in for the host's user messages: messages shown to the user of the current request; see README, "Stand-ins".
package jetbrains.charisma.misc;

import java.util.ArrayList;
import java.util.List;

import jetbrains.youtrack.scripts.wrappers.IssueWrapper;

/**
 * A message a workflow rule shows to the user, about an issue. show() collects them per thread; the
 * HTTP layer calls drain() at the end of a request and sends them with its answer.
 */
public class Message {
  private static final ThreadLocal<List<Message>> MESSAGES = ThreadLocal.withInitial(ArrayList::new);

  private final String text;
  private final IssueWrapper issue;

  public Message(String text, IssueWrapper issue) {
    this.text = text;
    this.issue = issue;
  }

  public String getText() {
    return text;
  }

  public IssueWrapper getIssue() {
    return issue;
  }

  public static void show(String message, IssueWrapper issue) {
    MESSAGES.get().add(new Message(message, issue));
  }

  /**
   * The messages shown on this thread since the last drain, oldest first; the list is then emptied.
   */
  public static List<Message> drain() {
    List<Message> result = new ArrayList<Message>(MESSAGES.get());
    MESSAGES.get().clear();
    return result;
  }
}
