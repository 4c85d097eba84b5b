/*
 * Describes a method by name, return type and parameter types. equals checks the name, then the
 * return type with null treated as a value, then whether every parameter type of this method
 * appears among the other's.
 */
package jetbrains.youtrack.workflow.requirement;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class MethodRequirement extends Requirement {

  private TypeRequirement myReturnType;
  private Iterable<TypeRequirement> myParamTypes;

  public MethodRequirement() {
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || !(other instanceof MethodRequirement)) {
      return false;
    }
    final MethodRequirement that = (MethodRequirement) other;
    if (isNotEqual(this.getName(), that.getName())) {
      return false;
    }

    if (this.getReturnType() != null ? !this.getReturnType().equals(that.getReturnType()) : that.getReturnType() != null) {
      return false;
    }

    // Containment is checked in one direction only and ignores order. For example, this [A]
    // against that [A, B] is equal, but [A, B] against [A] is not.
    return Sequence.fromIterable(this.getParamTypes()).all(new IWhereFilter<TypeRequirement>() {
      public boolean accept(TypeRequirement it) {
        return Sequence.fromIterable(that.getParamTypes()).contains(it);
      }
    });
  }

  public TypeRequirement getReturnType() {
    return this.myReturnType;
  }

  public void setReturnType(TypeRequirement returnType) {
    this.myReturnType = returnType;
  }

  public Iterable<TypeRequirement> getParamTypes() {
    return this.myParamTypes;
  }

  public void setParamTypes(Iterable<TypeRequirement> paramTypes) {
    this.myParamTypes = paramTypes;
  }

  private static boolean isNotEqual(Object obj1, Object obj2) {
    return obj1 != null ? !obj1.equals(obj2) : obj1 != obj2;
  }
}
