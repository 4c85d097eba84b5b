// Stand-in for the host's closures runtime: mutable holders for values that closures change; see README, "Stand-ins".
package jetbrains.mps.baseLanguage.closures.runtime;

public final class Wrappers {
  private Wrappers() {
  }

  public static class _T<T> {
    public T value;

    public _T() {
    }

    public _T(T value) {
      this.value = value;
    }
  }

  public static class _int {
    public int value;

    public _int(int value) {
      this.value = value;
    }
  }

  public static class _long {
    public long value;

    public _long() {
    }
  }
}
