// Stand-in for the host's old data API: reading links; see README, "Stand-ins".
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
  public static Entity getToOne(Entity e, String link) {
    return e == null ? null : e.getLink(link);
  }

  public static Iterable<Entity> getToMany(Entity e, String link) {
    return e == null ? Collections.<Entity>emptyList() : e.getLinks(link);
  }
}
