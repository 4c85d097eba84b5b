// Stand-in for the host's script loaders: puts shipped scripts into workflow packages (made when
// missing), in the current transaction; see README, "Stand-ins".
package jetbrains.youtrack.scripts.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.persistence.ScriptImpl;
import jetbrains.youtrack.scripts.persistence.WorkflowImpl;

import org.apache.commons.io.IOUtils;

public abstract class ScriptsLoader {
  protected abstract Iterable<ScriptSource> getScripts();

  /** Each script goes into its package; then packageProcessed is called for each package. */
  public void load() {
    Map<String, List<ScriptSource>> byPackage = new LinkedHashMap<String, List<ScriptSource>>();
    for (ScriptSource source : getScripts()) {
      byPackage.computeIfAbsent(new ScriptFullName(source.getName()).getPkg(), k -> new ArrayList<ScriptSource>()).add(source);
    }
    for (Map.Entry<String, List<ScriptSource>> pkg : byPackage.entrySet()) {
      ScriptSource first = pkg.getValue().get(0);
      Entity workflow = findOrCreatePackage(pkg.getKey(), first.getVersion(), false, first.isAutoAttached());
      if (first.getTitle() != null && workflow.getProperty("title") == null) {
        PrimitiveAssociationSemantics.set(workflow, "title", first.getTitle());
      }
      for (ScriptSource source : pkg.getValue()) {
        processScript(source, workflow);
      }
      packageProcessed(workflow);
    }
  }

  /** Called for each package after its scripts were loaded. */
  protected void packageProcessed(Entity pkg) {
  }

  /**
   * The package with the name. A read-only package does not take over a user's editable package
   * of the same name: it is kept as "name_version" instead.
   */
  protected Entity findOrCreatePackage(String name, int version, boolean readOnly, boolean autoAttach) {
    Entity existing = WorkflowImpl.find(name);
    if (existing != null && (!readOnly || Boolean.TRUE.equals(existing.getProperty("readOnly")))) {
      return existing;
    }
    String packageName = existing == null ? name : name + "_" + version;
    Entity workflow = WorkflowImpl.find(packageName);
    if (workflow == null) {
      workflow = WorkflowImpl.constructor(packageName);
      PrimitiveAssociationSemantics.set(workflow, "readOnly", readOnly);
      PrimitiveAssociationSemantics.set(workflow, "autoAttach", autoAttach);
      PrimitiveAssociationSemantics.set(workflow, "isMpsPackage", false);
    }
    return workflow;
  }

  protected Entity processScript(ScriptSource source, Entity pkg) {
    return processScript(source, pkg, null);
  }

  /** Writes the source into the script (the given one, else the package's script of that name, else a new one). */
  protected Entity processScript(ScriptSource source, Entity pkg, Entity existingScript) {
    String name = new ScriptFullName(source.getName()).getName();
    Entity script = existingScript != null ? existingScript : ScriptImpl.findRule(pkg, name);
    if (script == null) {
      script = ScriptImpl.constructor(name);
      AggregationAssociationSemantics.setManyToOne(pkg, "rules", "workflow", script);
    } else if (!name.equals(script.getProperty("name"))) {
      PrimitiveAssociationSemantics.set(script, "name", name);
    }
    String text = read(source).replace("\r\n", "\n").replace("\r", "\n");
    if (!text.equals(PrimitiveAssociationSemantics.getBlobAsString(script, "script"))) {
      PrimitiveAssociationSemantics.setBlobWithFixedNewlines(script, "script", text);
    }
    return script;
  }

  private static String read(ScriptSource source) {
    try (InputStream in = source.getBody()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
