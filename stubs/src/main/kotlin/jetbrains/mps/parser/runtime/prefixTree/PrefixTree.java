// Stand-in for the host's command parser runtime: a tree of word keys to values, searched by prefix; see README, "Stand-ins".
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keys are compared case-insensitively. A key may hold several values; adding a value that the
 * key already holds changes nothing.
 */
public class PrefixTree {
  private static class Node {
    final Map<Character, Node> children = new TreeMap<Character, Node>();
    final List<Object> values = new ArrayList<Object>();
  }

  private final Node root = new Node();

  public synchronized void add(String key, Object value) {
    Node node = root;
    for (char c : normalize(key).toCharArray()) {
      node = node.children.computeIfAbsent(c, ch -> new Node());
    }
    if (!node.values.contains(value)) {
      node.values.add(value);
    }
  }

  /**
   * Removes the value from the key; a null value removes every value of the key. Gives whether
   * anything was removed.
   */
  public synchronized boolean remove(String key, Object value) {
    String k = normalize(key);
    List<Node> path = new ArrayList<Node>();
    Node node = root;
    path.add(node);
    for (char c : k.toCharArray()) {
      node = node.children.get(c);
      if (node == null) {
        return false;
      }
      path.add(node);
    }
    boolean removed;
    if (value == null) {
      removed = !node.values.isEmpty();
      node.values.clear();
    } else {
      removed = node.values.remove(value);
    }
    // Prunes the branches left without values.
    for (int i = path.size() - 1; i > 0; i--) {
      Node n = path.get(i);
      if (!n.values.isEmpty() || !n.children.isEmpty()) {
        break;
      }
      path.get(i - 1).children.remove(k.charAt(i - 1));
    }
    return removed;
  }

  /**
   * The values of every key that starts with the prefix, in key order.
   */
  public synchronized List<Object> getByPrefix(String prefix) {
    List<Object> result = new ArrayList<Object>();
    Node node = find(prefix);
    if (node != null) {
      collect(node, result);
    }
    return result;
  }

  private Node find(String key) {
    Node node = root;
    for (char c : normalize(key).toCharArray()) {
      node = node.children.get(c);
      if (node == null) {
        return null;
      }
    }
    return node;
  }

  private static void collect(Node node, List<Object> values) {
    values.addAll(node.values);
    for (Node child : node.children.values()) {
      collect(child, values);
    }
  }

  private static String normalize(String key) {
    return key == null ? "" : key.toLowerCase(Locale.ROOT);
  }
}
