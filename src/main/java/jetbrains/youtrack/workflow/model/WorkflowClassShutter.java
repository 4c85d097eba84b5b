/*
 * Supplies the class names and package names this shutter reports as allowed, extending the lists
 * of a plain ScriptingClassShutter instance with workflow, custom field, HTTP client and stream
 * types. Both sets are static and are filled once in the static initializer. The overridden
 * getters return those same set instances, so every WorkflowClassShutter shares them.
 */
package jetbrains.youtrack.workflow.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.scripts.persistence.ScriptingClassShutter;

public class WorkflowClassShutter extends ScriptingClassShutter {
  /**
   * Holds fully qualified class names, filled only in the static block below.
   */
  private static final Set<String> ALLOWED_CLASSES = new HashSet<String>();
  private static final Set<String> ALLOWED_PACKAGES = new HashSet<String>();

  @Override
  public Set<String> getAllowedPackages() {
    return ALLOWED_PACKAGES;
  }

  @Override
  public Set<String> getAllowedClasses() {
    return ALLOWED_CLASSES;
  }


  static {
    // These classes are allowed by exact name, while their packages as a whole are not added.
    SetSequence.fromSet(ALLOWED_CLASSES).addElement("com.jetbrains.teamsys.dnq.database.TransientEntityImpl");
    SetSequence.fromSet(ALLOWED_CLASSES).addElement("jetbrains.youtrack.workflow.ext.Count");
    SetSequence.fromSet(ALLOWED_CLASSES).addElement("jetbrains.charisma.persistence.customfields.FieldTypes");
    SetSequence.fromSet(ALLOWED_CLASSES).addElement("org.apache.http.impl.io.EmptyInputStream");
    // The names come from Class.getName, so they match the JDK class names exactly.
    SetSequence.fromSet(ALLOWED_CLASSES).addElement(InputStream.class.getName());
    SetSequence.fromSet(ALLOWED_CLASSES).addElement(ByteArrayInputStream.class.getName());

    // allow default list
    SetSequence.fromSet(ALLOWED_CLASSES).addSequence(SetSequence.fromSet(new ScriptingClassShutter().getAllowedClasses()));


    //resolved by package name
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("org.apache.http");
    // The parent org.apache.http package and each of its subpackages are added as separate
    // entries.
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("org.apache.http.entity");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("org.apache.http.impl.client");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("org.apache.http.impl.execchain");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("org.apache.http.client.methods");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("org.apache.http.client.entity");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("org.apache.http.message");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("org.apache.http.conn");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.youtrack.test.mock");

    // The workflow model package itself is allowed, so classes in it such as Event and TimeEvent
    // fall under the allowed packages.
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.youtrack.workflow.model");

    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.charisma.workflow.wrappers");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.youtrack.workflow.wrappers");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.charisma.persistence.customfields.meta");
    SetSequence.fromSet(ALLOWED_PACKAGES).addElement("jetbrains.youtrack.workflow.requirement");

    // allow default list
    SetSequence.fromSet(ALLOWED_PACKAGES).addSequence(SetSequence.fromSet(new ScriptingClassShutter().getAllowedPackages()));
  }

}
