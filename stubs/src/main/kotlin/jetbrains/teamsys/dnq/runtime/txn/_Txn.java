// Stand-in for the host's old data API: running code in a transaction; see README, "Stand-ins".
package jetbrains.teamsys.dnq.runtime.txn;

import jetbrains.exodus.database.TransientEntityStoreImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class _Txn {
  public static void run(final _FunctionTypes._void_P0_E0 body) {
    TransientEntityStoreImpl.getInstance().transactional(false, null, false, s -> {
      body.invoke();
      return null;
    });
  }

  public static void runNew(final _FunctionTypes._void_P0_E0 body) {
    TransientEntityStoreImpl.getInstance().transactional(false, null, true, s -> {
      body.invoke();
      return null;
    });
  }

  public static <T> T eval(final _FunctionTypes._return_P0_E0<T> body) {
    return TransientEntityStoreImpl.getInstance().transactional(false, null, false, s -> body.invoke());
  }
}
