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
 * IFieldValue.getAloneField() (or by the tree's field, when registered with one).
 */
public class PrefixTrees {
  private static final PrefixTrees INSTANCE = new PrefixTrees();

  public static PrefixTrees getInstance() {
    return INSTANCE;
  }

  public static class Entry {
    private final String treeKey;
    private final PrefixTree tree;
    private final TreeKeyLocation searchLocation;
    private final TreeKeyLocation commandLocation;
    private final IField field;

    Entry(String treeKey, PrefixTree tree, TreeKeyLocation searchLocation, TreeKeyLocation commandLocation, IField field) {
      this.treeKey = treeKey;
      this.tree = tree;
      this.searchLocation = searchLocation;
      this.commandLocation = commandLocation;
      this.field = field;
    }

    public String getTreeKey() {
      return treeKey;
    }

    public PrefixTree getTree() {
      return tree;
    }

    public TreeKeyLocation getSearchLocation() {
      return searchLocation;
    }

    public TreeKeyLocation getCommandLocation() {
      return commandLocation;
    }

    /**
     * The field the tree's values belong to, or null when each value names its own.
     */
    public IField getField() {
      return field;
    }
  }

  private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

  /**
   * Registers the tree under the key, replacing the tree registered before.
   */
  public void putTree(String treeKey, PrefixTree tree, TreeKeyLocation searchLocation, TreeKeyLocation commandLocation, IField field) {
    entries.put(treeKey, new Entry(treeKey, tree, searchLocation, commandLocation, field));
  }

  public PrefixTree getTree(String treeKey) {
    Entry entry = entries.get(treeKey);
    return entry == null ? null : entry.getTree();
  }

  public Entry getEntry(String treeKey) {
    return entries.get(treeKey);
  }

  public List<Entry> getEntries() {
    return new ArrayList<Entry>(entries.values());
  }
}
