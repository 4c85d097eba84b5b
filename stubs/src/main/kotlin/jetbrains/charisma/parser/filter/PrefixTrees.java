// Stand-in for the host's command parser: the registry of prefix trees by tree key; see README, "Stand-ins".
package jetbrains.charisma.parser.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.youtrack.api.parser.IField;
import jetbrains.youtrack.api.parser.TreeKeyLocation;

/**
 * The trees a command line is parsed against. A field's values are in the trees named by its
 * IField.getTreeKeys(); a value standing alone is looked up in every tree and names its field by
 * IFieldValue.getAloneField().
 */
public class PrefixTrees {
  private static final PrefixTrees INSTANCE = new PrefixTrees();

  public static PrefixTrees getInstance() {
    return INSTANCE;
  }

  public static class Entry {
    private final String treeKey;
    private final PrefixTree tree;

    Entry(String treeKey, PrefixTree tree) {
      this.treeKey = treeKey;
      this.tree = tree;
    }

    public String getTreeKey() {
      return treeKey;
    }

    public PrefixTree getTree() {
      return tree;
    }
  }

  private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

  /**
   * Registers the tree under the key, replacing the tree registered before. The locations and the
   * field are not kept: nothing in the stand-in reads them.
   */
  public void putTree(String treeKey, PrefixTree tree, TreeKeyLocation searchLocation, TreeKeyLocation commandLocation, IField field) {
    entries.put(treeKey, new Entry(treeKey, tree));
  }

  public PrefixTree getTree(String treeKey) {
    Entry entry = entries.get(treeKey);
    return entry == null ? null : entry.getTree();
  }

  public List<Entry> getEntries() {
    return new ArrayList<Entry>(entries.values());
  }
}
