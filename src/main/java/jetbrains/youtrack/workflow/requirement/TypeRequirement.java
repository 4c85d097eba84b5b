/*
 * Describes a type by name, by multiple and primitive flags, and by collections of allowed values,
 * context keys, fields and methods. equals compares the flags and the name. It then checks that
 * every field, method and value of this type is contained in the other's, so the comparison runs
 * in one direction only. merge appends another requirement's context keys and values. setValues
 * and setCtxKeys copy their input into a new list, while fields and methods keep the iterable they
 * were given.
 */
package jetbrains.youtrack.workflow.requirement;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class TypeRequirement extends Requirement {

  private Iterable<String> myValues;
  private Iterable<String> myCtxKeys;
  private boolean myMultiple;
  private boolean myPrimitive;
  private Iterable<FieldRequirement> myFields;
  private Iterable<MethodRequirement> myMethods;

  public TypeRequirement(String name) {
    this.setName(name);
  }

  public TypeRequirement(String name, boolean isMultiple) {
    this(name);
    this.setMultiple(isMultiple);
  }

  public TypeRequirement() {
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || !(other instanceof TypeRequirement)) {
      return false;
    }
    final TypeRequirement that = (TypeRequirement) other;
    // The boolean flags are compared first; any mismatch there ends the check before the
    // collections are scanned.
    if (this.getMultiple() != that.getMultiple()) {
      return false;
    }
    if (this.getPrimitive() != that.getPrimitive()) {
      return false;
    }
    if (isNotEqual(this.getName(), that.getName())) {
      return false;
    }
    // Extra fields on the other side do not matter. For example, this {f} against that {f, g}
    // passes, but the reverse fails; contains relies on FieldRequirement.equals.
    if (Sequence.fromIterable(this.getFields()).any(new IWhereFilter<FieldRequirement>() {
      public boolean accept(FieldRequirement it) {
        return !Sequence.fromIterable(that.getFields()).contains(it);
      }
    })) {
      return false;
    }

    if (Sequence.fromIterable(this.getMethods()).any(new IWhereFilter<MethodRequirement>() {
      public boolean accept(MethodRequirement it) {
        return !Sequence.fromIterable(that.getMethods()).contains(it);
      }
    })) {
      return false;
    }

    if (Sequence.fromIterable(this.getValues()).any(new IWhereFilter<String>() {
      public boolean accept(String it) {
        return !Sequence.fromIterable(that.getValues()).contains(it);
      }
    })) {
      return false;
    }

    return true;
  }

  /**
   * The concatenation does not remove duplicates: values [a] merged with [a, b] become [a, a, b].
   * The setters copy the lazy concat into lists, so the merged result is fixed at the time of the
   * call.
   */
  public void merge(TypeRequirement other) {
    this.setCtxKeys(Sequence.fromIterable(this.getCtxKeys()).concat(Sequence.fromIterable(other.getCtxKeys())));
    this.setValues(Sequence.fromIterable(this.getValues()).concat(Sequence.fromIterable(other.getValues())));
  }

  public boolean getMultiple() {
    return myMultiple;
  }

  public void setMultiple(boolean value) {
    myMultiple = value;
  }

  public boolean getPrimitive() {
    return myPrimitive;
  }

  public void setPrimitive(boolean value) {
    myPrimitive = value;
  }

  public Iterable<String> getValues() {
    return myValues;
  }

  public void setValues(Iterable<String> values) {
    // The copy fixes the values at assignment time, so later changes to the passed iterable do not
    // show up here.
    this.myValues = ListSequence.fromListWithValues(new ArrayList<String>(), values);
  }

  public Iterable<String> getCtxKeys() {
    return myCtxKeys;
  }

  public void setCtxKeys(Iterable<String> ctxKeys) {
    this.myCtxKeys = ListSequence.fromListWithValues(new ArrayList<String>(), ctxKeys);
  }

  public Iterable<FieldRequirement> getFields() {
    return myFields;
  }

  public void setFields(Iterable<FieldRequirement> fields) {
    // Fields and methods are stored by reference, unlike values and context keys.
    this.myFields = fields;
  }

  public Iterable<MethodRequirement> getMethods() {
    return myMethods;
  }

  public void setMethods(Iterable<MethodRequirement> methods) {
    this.myMethods = methods;
  }

  private static boolean isNotEqual(Object obj1, Object obj2) {
    return obj1 != null ? !obj1.equals(obj2) : obj1 != obj2;
  }
}
