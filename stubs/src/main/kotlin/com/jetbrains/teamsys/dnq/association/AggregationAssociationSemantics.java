// Stand-in for the host's old data API: parent-child links, kept on both sides; the child is owned
// by its parent and deleted with it.
package com.jetbrains.teamsys.dnq.association;

import com.jetbrains.teamsys.dnq.database.EntityModel;

import jetbrains.exodus.entitystore.Entity;

public class AggregationAssociationSemantics {
  public static void setManyToOne(Entity parent, String parentToChild, String childToParent, Entity child) {
    Entity oldParent = child.getLink(childToParent);
    if (oldParent != null) {
      oldParent.deleteLink(parentToChild, child);
    }
    if (parent != null) {
      EntityModel.INSTANCE.registerChildLink(parent.getType(), parentToChild);
      parent.addLink(parentToChild, child);
    }
    child.setLink(childToParent, parent);
  }

  public static void setOneToOne(Entity parent, String parentToChild, String childToParent, Entity child) {
    if (parent != null) {
      EntityModel.INSTANCE.registerChildLink(parent.getType(), parentToChild);
      parent.setLink(parentToChild, child);
    }
    if (child != null) {
      child.setLink(childToParent, parent);
    }
  }

  public static void removeOneToMany(Entity parent, String parentToChild, String childToParent, Entity child) {
    parent.deleteLink(parentToChild, child);
    child.setLink(childToParent, null);
  }
}
