// Stand-in for the host's old data API: queries, evaluated on the in-memory store when iterated.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;

public class QueryOperations {
  private static List<Entity> list(Iterable<? extends Entity> source) {
    List<Entity> result = new ArrayList<>();
    if (source != null) {
      for (Entity e : source) {
        result.add(e);
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T extends Entity> Iterable<T> query(Iterable<? extends Entity> source, String entityType, NodeBase node) {
    return (Iterable<T>) new EntityIterableBase(() -> list(QueryEngine.getInstance().query(source == null ? null : (Iterable<Entity>) source, entityType, node)));
  }

  @SuppressWarnings("unchecked")
  public static <T extends Entity> Iterable<T> queryGetAll(String entityType) {
    return (Iterable<T>) QueryEngine.getInstance().getAll(entityType);
  }

  public static Iterable<Entity> empty(String entityType) {
    return EntityIterableBase.EMPTY;
  }

  public static <T extends Entity> T getFirst(Iterable<T> source) {
    if (source == null) {
      return null;
    }
    for (T e : source) {
      return e;
    }
    return null;
  }

  public static int getSize(Iterable<? extends Entity> source) {
    return list(source).size();
  }

  public static boolean isEmpty(Iterable<? extends Entity> source) {
    return getFirst(source) == null;
  }

  public static boolean isNotEmpty(Iterable<? extends Entity> source) {
    return !isEmpty(source);
  }

  public static boolean contains(Iterable<? extends Entity> source, Entity e) {
    return list(source).contains(e);
  }

  public static <T extends Entity> Iterable<Entity> singleton(Entity e) {
    return e == null ? Collections.<Entity>emptyList() : Collections.singletonList(e);
  }

  public static Iterable<Entity> take(Iterable<? extends Entity> source, int n) {
    return new EntityIterableBase(() -> {
      List<Entity> all = list(source);
      return all.subList(0, Math.min(n, all.size()));
    });
  }

  public static Iterable<Entity> skip(Iterable<? extends Entity> source, int n) {
    return new EntityIterableBase(() -> {
      List<Entity> all = list(source);
      return all.subList(Math.min(n, all.size()), all.size());
    });
  }

  public static Iterable<Entity> distinct(Iterable<? extends Entity> source) {
    return new EntityIterableBase(() -> new ArrayList<>(new LinkedHashSet<>(list(source))));
  }

  public static Iterable<Entity> union(Iterable<? extends Entity> a, Iterable<? extends Entity> b) {
    return new EntityIterableBase(() -> {
      LinkedHashSet<Entity> all = new LinkedHashSet<>(list(a));
      all.addAll(list(b));
      return new ArrayList<>(all);
    });
  }

  /** The distinct entities that the source's entities hold under the link. */
  public static Iterable<Entity> selectDistinct(Iterable<? extends Entity> source, String link) {
    return new EntityIterableBase(() -> {
      LinkedHashSet<Entity> all = new LinkedHashSet<>();
      for (Entity e : list(source)) {
        for (Entity target : e.getLinks(link)) {
          all.add(target);
        }
      }
      return new ArrayList<>(all);
    });
  }
}
