/*
 * After the service locator finishes initializing, registers audit listeners with
 * EventsMultiplexerLegacy: one under "ScriptUsage" and one under "Script". Registration happens
 * once per onAfterInit call.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

@SuppressWarnings({"UnusedDeclaration", "Convert2Lambda", "Anonymous2MethodRef"})
public class WorkflowAuditServiceLocatorListener extends ServiceLocatorAdapter {

  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("ScriptUsage", new ScriptUsagesAuditListener());
    EventsMultiplexerLegacy.getInstance().addListener("Script", new ScriptsAuditListener());
  }

}
