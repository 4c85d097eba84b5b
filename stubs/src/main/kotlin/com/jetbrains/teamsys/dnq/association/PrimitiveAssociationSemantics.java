// Stand-in for the host's old data API: property and blob access on entities; see README, "Stand-ins".
package com.jetbrains.teamsys.dnq.association;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jetbrains.exodus.entitystore.Entity;

/**
 * Reads and writes entity properties and blobs directly on the entity; a null entity reads as the
 * fallback or null, a null property value deletes the property, and blob text has its line ends
 * turned into plain newlines.
 */
public class PrimitiveAssociationSemantics {
  /** The property's value; an absent Boolean reads as false, anything else absent as nullValue. */
  @SuppressWarnings("unchecked")
  public static <T> T get(Entity e, String property, Class<T> type, Object nullValue) {
    if (e == null) {
      return (T) nullValue;
    }
    Comparable value = e.getProperty(property);
    if (value == null) {
      return type == Boolean.class && nullValue == null ? (T) Boolean.FALSE : (T) nullValue;
    }
    return (T) value;
  }

  public static Object get(Entity e, String property, Object nullValue) {
    if (e == null) {
      return nullValue;
    }
    Comparable value = e.getProperty(property);
    return value == null ? nullValue : value;
  }

  public static Comparable set(Entity e, String property, Comparable value) {
    if (value == null) {
      e.deleteProperty(property);
    } else {
      e.setProperty(property, value);
    }
    return value;
  }

  public static Comparable set(Entity e, String property, Comparable value, Class<?> type) {
    return set(e, property, value);
  }

  public static <T> T getBlob(Entity e, String blob) {
    return e == null ? null : (T) e.getBlob(blob);
  }

  public static String getBlobAsString(Entity e, String blob) {
    return e == null ? null : e.getBlobString(blob);
  }

  public static void setBlob(Entity e, String blob, File file) {
    e.setBlob(blob, file);
  }

  public static void setBlob(Entity e, String blob, InputStream stream) {
    e.setBlob(blob, stream);
  }

  public static void setBlobWithFixedNewlines(Entity e, String blob, String value) {
    if (value == null) {
      e.deleteBlob(blob);
    } else {
      e.setBlobString(blob, value.replace("\r\n", "\n").replace("\r", "\n"));
    }
  }

  /** Stores a SHA-256 hash of the value, never the value itself. */
  public static void setHashed(Entity e, String property, String value) {
    e.setProperty(property, hash(value));
  }

  public static String hash(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      return String.format("%064x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public static Comparable negativeInfinity(Class<?> type) {
    if (type == Integer.class) {
      return Integer.MIN_VALUE;
    }
    return Long.MIN_VALUE;
  }

  public static Comparable previousLess(Comparable value, Class<?> type) {
    if (type == Integer.class) {
      return ((Integer) value) - 1;
    }
    return ((Long) value) - 1;
  }
}
