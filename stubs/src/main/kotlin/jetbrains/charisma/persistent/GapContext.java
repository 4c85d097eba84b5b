// Stand-in for the host's per-request REST context: the state-machine transitions applied and the
// move command given, per issue, in the current request (thread); see README, "Stand-ins".
package jetbrains.charisma.persistent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public class GapContext {
  private static final ThreadLocal<GapContext> CURRENT = ThreadLocal.withInitial(GapContext::new);

  private final Map<String, List<String>> transitions = new HashMap<>();
  private final Map<String, String> moveCommands = new HashMap<>();

  /** The context of the current request. */
  public static GapContext getValue() {
    return CURRENT.get();
  }

  /** Starts a fresh context (at the start of a request). */
  public static void reset() {
    CURRENT.remove();
  }

  /** The transitions (event names) applied to the issue in this request; the list may be added to. */
  public List<String> getTransitions(Entity issue) {
    return transitions.computeIfAbsent(issue.toIdString(), k -> new ArrayList<>());
  }

  /** The command that moved the issue in this request, or "". */
  public String getMoveCommand(Entity issue) {
    return moveCommands.getOrDefault(issue.toIdString(), "");
  }

  public void setMoveCommand(Entity issue, String command) {
    moveCommands.put(issue.toIdString(), command);
  }
}
