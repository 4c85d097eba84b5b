/*
 * Mutable holder pairing a persisted rule entity with a name and script text; the constructor
 * routes each value through its setter, so the fields hold exactly what was passed, nulls
 * included.
 */
package jetbrains.youtrack.workflow.persistent;

import jetbrains.exodus.entitystore.Entity;

public class RuleInfo {

    private Entity myRule;
    private String myName;
    private String myScript;

    public RuleInfo(Entity rule, String name, String script) {
        setRule(rule);
        setName(name);
        setScript(script);
    }

    public Entity getRule() {
        return myRule;
    }

    public void setRule(Entity rule) {
        this.myRule = rule;
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        this.myName = name;
    }

    public String getScript() {
        return myScript;
    }

    public void setScript(String script) {
        this.myScript = script;
    }
}
