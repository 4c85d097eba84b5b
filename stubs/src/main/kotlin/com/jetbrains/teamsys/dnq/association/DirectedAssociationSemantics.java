// Stand-in for the host's old data API: one-way links; see README, "Stand-ins".
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

/**
 * Each method passes straight to the entity's matching link call.
 */
public class DirectedAssociationSemantics {
  public static void setToOne(Entity source, String link, Entity target) {
    source.setLink(link, target);
  }

  public static void createToMany(Entity source, String link, Entity target) {
    source.addLink(link, target);
  }

  public static void removeToMany(Entity source, String link, Entity target) {
    source.deleteLink(link, target);
  }

  public static void clearToMany(Entity source, String link) {
    source.deleteLinks(link);
  }
}
