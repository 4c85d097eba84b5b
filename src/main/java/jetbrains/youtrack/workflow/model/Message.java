/*
 * Shows a message against the issue of the context currently held by the scripting context holder.
 */
package jetbrains.youtrack.workflow.model;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;

public class Message {
  public static void message(String message) {
    // The held context must be an EventContext, or the cast throws.
    jetbrains.charisma.misc.Message.show(message, ((EventContext) ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get()).getIssue());
  }
}
