// Stand-in for the host's scripting API module '@jetbrains/youtrack-scripting-api/entities': one
// object per entity type (entities.Issue, entities.User...) with $type (the type's name), fieldType
// ("User.fieldType", the requirement type of fields holding such values) and the type's published
// functions and getters (@ApiMethod on its Xd companion, e.g. entities.Issue.onChange,
// entities.Field.stringType); see README, "Stand-ins".
package jetbrains.youtrack.scripts.sandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.youtrack.scripts.wrappers.AbstractScriptable;

import kotlinx.dnq.XdModel;

import org.mozilla.javascript.Scriptable;

public class EntitiesModule extends AbstractScriptable {
  private final Map<String, EntityTypeObject> types = new HashMap<String, EntityTypeObject>();

  public EntitiesModule(Scriptable scope) {
    setParentScope(scope);
    setPrototype(org.mozilla.javascript.ScriptableObject.getObjectPrototype(scope));
  }

  /** Whether the name is an entity type, or has published members. */
  private static boolean isType(String name) {
    return XdModel.INSTANCE.get(name) != null || !ScriptingApi.INSTANCE.staticMembers(name).isEmpty();
  }

  @Override
  protected Object getMember(String name, Scriptable scope) {
    EntityTypeObject type = types.get(name);
    if (type == null) {
      if (!isType(name)) {
        return NOT_FOUND;
      }
      type = new EntityTypeObject(name);
      types.put(name, type);
    }
    return type;
  }

  @Override
  protected void putMember(String name, Object value) {
  }

  @Override
  protected Object[] memberIds() {
    return ScriptingApi.INSTANCE.objectNames().toArray();
  }

  @Override
  public String toString() {
    return ScriptModules.ENTITIES;
  }

  /** entities.X */
  public static class EntityTypeObject extends AbstractScriptable {
    private final String typeName;
    private final Map<String, ApiMember> members = new HashMap<String, ApiMember>();

    public EntityTypeObject(String typeName) {
      this.typeName = typeName;
      for (ApiMember member : ScriptingApi.INSTANCE.staticMembers(typeName)) {
        members.put(member.getName(), member);
      }
    }

    @Override
    protected Object getMember(final String name, Scriptable scope) {
      final ApiMember member = members.get(name);
      if (member != null) {
        final Object receiver = ScriptingApi.INSTANCE.companionInstance(member.getReceiverType());
        if (member.isGetter()) {
          return member.call(receiver, new Object[0]);
        }
        return function(name, args -> member.call(receiver, args));
      }
      if ("$type".equals(name)) {
        return typeName;
      }
      if ("fieldType".equals(name)) {
        return typeName + ".fieldType";
      }
      return NOT_FOUND;
    }

    @Override
    protected void putMember(String name, Object value) {
    }

    @Override
    protected Object[] memberIds() {
      List<Object> ids = new ArrayList<Object>(members.keySet());
      ids.add("$type");
      ids.add("fieldType");
      return ids.toArray();
    }

    @Override
    public String toString() {
      return typeName;
    }
  }
}
