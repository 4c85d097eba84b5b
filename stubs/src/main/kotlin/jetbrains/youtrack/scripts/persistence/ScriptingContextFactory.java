// Stand-in for the host's scripting sandbox: the Rhino context factory of scripts (bean
// "workflowContextFactory"): interpreted ES6 contexts whose Java access goes through the class
// shutter (the plug-in gives its own) and whose Java strings and numbers are plain script values;
// see README, "Stand-ins".
package jetbrains.youtrack.scripts.persistence;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.WrapFactory;

public class ScriptingContextFactory extends ContextFactory {
  private ClassShutter classShutter = new ScriptingClassShutter();

  public ScriptingContextFactory() {
  }

  public ScriptingContextFactory(ClassShutter classShutter) {
    this.classShutter = classShutter;
  }

  public ClassShutter getClassShutter() {
    return classShutter;
  }

  public void setClassShutter(ClassShutter classShutter) {
    this.classShutter = classShutter;
  }

  @Override
  protected Context makeContext() {
    Context cx = super.makeContext();
    cx.setLanguageVersion(Context.VERSION_ES6);
    cx.setOptimizationLevel(-1);
    cx.setClassShutter(classShutter);
    WrapFactory wrapFactory = new WrapFactory();
    wrapFactory.setJavaPrimitiveWrap(false);
    cx.setWrapFactory(wrapFactory);
    return cx;
  }
}
