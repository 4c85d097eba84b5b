// Stand-in for the host's data store (an entity of the in-memory store); see README, "Stand-ins".
package jetbrains.exodus.entitystore;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Unlike Xodus's Entity, this interface does not extend Comparable<Entity>, so entities have no
 * natural order.
 */
public interface Entity {
  EntityStore getStore();

  EntityId getId();

  String toIdString();

  String getType();

  List<String> getPropertyNames();

  Comparable getProperty(String name);

  boolean setProperty(String name, Comparable value);

  boolean deleteProperty(String name);

  InputStream getBlob(String name);

  String getBlobString(String name);

  void setBlob(String name, InputStream blob);

  void setBlob(String name, File file);

  boolean setBlobString(String name, String value);

  boolean deleteBlob(String name);

  List<String> getLinkNames();

  Entity getLink(String name);

  boolean setLink(String name, Entity target);

  boolean addLink(String name, Entity target);

  EntityIterable getLinks(String name);

  boolean deleteLink(String name, Entity target);

  void deleteLinks(String name);

  boolean delete();
}
