// Stand-in for the host's scripting sandbox: CommonJS modules for scripts. require(name) gives the
// exports of: a script of the same workflow ("name" or "./name"), a script by full name
// ("package/name"), or a module of the host (the scripting API: entities, workflow). Each module
// runs once per evaluation, as function(exports, module, require) in the environment scope; see README, "Stand-ins".
package jetbrains.youtrack.scripts.sandbox;

import java.util.HashMap;
import java.util.Map;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptModules {
  public static final String API_PACKAGE = "@jetbrains/youtrack-scripting-api";
  public static final String ENTITIES = API_PACKAGE + "/entities";
  public static final String WORKFLOW = API_PACKAGE + "/workflow";

  private final Scriptable env;
  private final Map<String, Scriptable> modules = new HashMap<String, Scriptable>();

  /** Modules evaluated in the environment scope (its functions, e.g. checkCondition, are globals of the scripts). */
  public ScriptModules(Scriptable env) {
    this.env = env;
  }

  /** Evaluates the script as a module (once) and gives its exports. */
  public Scriptable evaluate(Context cx, Entity script) {
    String id = new ScriptFullName(script).toString();
    Scriptable module = modules.get(id);
    if (module == null) {
      module = cx.newObject(env);
      Scriptable exports = cx.newObject(env);
      ScriptableObject.putProperty(module, "exports", exports);
      ScriptableObject.putProperty(module, "id", id);
      modules.put(id, module);
      String text = PrimitiveAssociationSemantics.getBlobAsString(script, "script");
      Function body = cx.compileFunction(env, "function (exports, module, require) {" + (text == null ? "" : text) + "\n}", id, 1, null);
      body.call(cx, env, exports, new Object[]{exports, module, requireFunction(script)});
    }
    Object exports = ScriptableObject.getProperty(module, "exports");
    return exports instanceof Scriptable ? (Scriptable) exports : null;
  }

  /** require(name) for the module of the script (null: a script outside any workflow). */
  public BaseFunction requireFunction(final Entity script) {
    BaseFunction require = new BaseFunction() {
      @Override
      public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        String name = args.length > 0 ? ScriptRuntime.toString(args[0]) : "";
        Object exports = require(cx, script, name);
        if (exports == null) {
          throw ScriptRuntime.constructError("Error", "Cannot find module '" + name + "'");
        }
        return exports;
      }

      @Override
      public String getFunctionName() {
        return "require";
      }
    };
    ScriptRuntime.setFunctionProtoAndParent(require, env);
    return require;
  }

  /** The exports of the named module, or null if there is none. */
  public Object require(Context cx, Entity from, String name) {
    String local = name.startsWith("./") ? name.substring(2) : name;
    if (local.endsWith(".js")) {
      local = local.substring(0, local.length() - ".js".length());
    }
    Entity workflow = from == null ? null : AssociationSemantics.getToOne(from, "workflow");
    Entity rule = workflow == null ? null : ScriptImpl.findRule(workflow, local);
    if (rule != null) {
      return evaluate(cx, rule);
    }
    if (local.contains("/")) {
      Entity script = ScriptImpl.find(new ScriptFullName(local));
      if (script != null) {
        return evaluate(cx, script);
      }
    }
    return hostModule(cx, local);
  }

  private Scriptable hostModule(Context cx, String name) {
    Scriptable module = modules.get(name);
    if (module != null) {
      return module;
    }
    if (ENTITIES.equals(name)) {
      module = new EntitiesModule(env);
    } else if (WORKFLOW.equals(name)) {
      module = workflowModule(cx);
    } else {
      return null;
    }
    modules.put(name, module);
    return module;
  }

  /**
   * The workflow helpers of the environment (the functions the runner defined there, e.g.
   * checkCondition, message, localize), also as check and i18n.
   */
  private Scriptable workflowModule(Context cx) {
    NativeObject module = (NativeObject) cx.newObject(env);
    if (env instanceof ScriptableObject) {
      for (Object id : ((ScriptableObject) env).getAllIds()) {
        if (id instanceof String && ScriptableObject.getProperty(env, (String) id) instanceof Function) {
          module.put((String) id, module, ScriptableObject.getProperty(env, (String) id));
        }
      }
    }
    alias(module, "check", "checkCondition");
    alias(module, "i18n", "localize");
    return module;
  }

  private static void alias(NativeObject module, String alias, String name) {
    if (module.has(name, module) && !module.has(alias, module)) {
      module.put(alias, module, module.get(name, module));
    }
  }
}
