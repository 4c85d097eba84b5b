// Stand-in for the host's command parser: fills one prefix tree with the values of entities; see README, "Stand-ins".
package jetbrains.charisma.parser.filter;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

import kotlin.Pair;

/**
 * Keeps the tree registered under treeKey in the PrefixTrees registry. Each entity E is put in under
 * the keys getKey(E) gives, as the value createFieldValue(E, start of the key in the entity's text).
 */
public abstract class PrefixTreeInstaller<E, V> {
  private final String treeKey;

  public PrefixTreeInstaller(String treeKey) {
    this.treeKey = treeKey;
  }

  public String getTreeKey() {
    return treeKey;
  }

  public PrefixTrees getPrefixTrees() {
    return PrefixTrees.getInstance();
  }

  /**
   * Registers a fresh, empty tree; subclasses then add their entities.
   */
  public void install() {
    getPrefixTrees().putTree(treeKey, new PrefixTree(), TreeKeyLocation.NORMAL, TreeKeyLocation.NORMAL, null);
  }

  /**
   * The keys of the entity with where each starts in the entity's text.
   */
  public abstract Iterable<Pair<String, Integer>> getKey(E entity);

  public abstract V createFieldValue(E entity, int matchingStart);

  /**
   * Puts the entity into the tree under each of its keys. Nothing happens before install().
   */
  public void add(E entity) {
    PrefixTree tree = getPrefixTrees().getTree(treeKey);
    if (tree == null) {
      return;
    }
    for (Pair<String, Integer> key : getKey(entity)) {
      tree.add(key.getFirst(), createFieldValue(entity, key.getSecond()));
    }
  }

  /**
   * Removes the value from the key of the tree; a null value removes every value of the key.
   */
  public void remove(String treeKey, String key, V value) {
    PrefixTree tree = getPrefixTrees().getTree(treeKey);
    if (tree != null) {
      tree.remove(key, value);
    }
  }

  /**
   * The text from each word start on, so that typing the start of any word finds the text; each with
   * its start in the text plus offset. E.g. "Start progress" gives ("Start progress", 0) and
   * ("progress", 6).
   */
  public Iterable<Pair<String, Integer>> splitWords(String text, int offset) {
    List<Pair<String, Integer>> result = new ArrayList<Pair<String, Integer>>();
    if (text == null) {
      return result;
    }
    for (int i = 0; i < text.length(); i++) {
      boolean wordStart = Character.isLetterOrDigit(text.charAt(i)) && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)));
      if (i == 0 || wordStart) {
        result.add(new Pair<String, Integer>(text.substring(i), offset + i));
      }
    }
    return result;
  }
}
