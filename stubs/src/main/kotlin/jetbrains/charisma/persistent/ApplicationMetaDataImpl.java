// Stand-in for the host's application metadata (legacy persistent class of "ApplicationMetaData"):
// server locale, default time zone and applied refactorings; see README, "Stand-ins".
package jetbrains.charisma.persistent;

import java.util.Locale;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.persistent.XdApplicationMetaData;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  private static final String __ENTITY_TYPE__ = "ApplicationMetaData";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /** The one application metadata entity (made when missing). */
  public static Entity get() {
    return XdApplicationMetaData.Companion.get().getEntity();
  }

  public static Locale getLocale() {
    return XdApplicationMetaData.Companion.get().getLocale();
  }

  public String getDefaultTimeZoneId(Entity app) {
    return new XdApplicationMetaData(app).getTimezone().getID();
  }

  public void saveAsAppliedRefactoring(String name, Entity app) {
    new XdApplicationMetaData(app).markApplied(name);
  }
}
