/*
 * Keeps workflow events in a prefix tree under the installer's tree key, and counts each event by
 * the set of rules that declare it. Subclasses call addEvent and removeEvent. An event enters the
 * tree when its first rule arrives and leaves it when its last rule goes. install must run first,
 * because it is what puts the empty tree under the key.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.TreeKeyLocation
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.Rule

abstract class EventInstaller(treeKey: String) : PrefixTreeInstaller<Event, EventFieldValue>(treeKey), IPrefixTreeInstaller {
    /**
     * Keyed by event.key. An entry exists only while its rule set is non-empty, and a rule added
     * twice is kept once.
     */
    private val events = HashMap<String, MutableSet<Rule>>()

    private var myName: String? = null

    open fun getName(): String? = myName

    fun setName(value: String) {
        myName = value
    }

    override fun install() {
        getPrefixTrees().putTree(getTreeKey(), PrefixTree(), TreeKeyLocation.NORMAL, TreeKeyLocation.NORMAL, null)
    }

    override fun getKey(entity: Event): Iterable<Pair<String, Int>> {
        return splitWords(entity.name, 0)
    }

    /**
     * Example: rules A and B share an event key. A inserts the event into the tree, and B only
     * joins A's set.
     */
    protected fun addEvent(event: Event, rule: Rule) {
        val eventKey = event.key
        val existing = events[eventKey]
        if (existing == null) {
            add(event)
            val rules = HashSet<Rule>()
            rules.add(rule)
            events[eventKey] = rules
        } else {
            existing.add(rule)
        }
    }

    /**
     * An unknown key does nothing. Continuing the example, removing A leaves B, and removing B
     * drops the event from both the tree and the map.
     */
    protected fun removeEvent(event: Event, rule: Rule) {
        val rules = events[event.key]
        if (!rules.isNullOrEmpty()) {
            rules?.remove(rule)
            if (rules?.isEmpty() == true) {
                remove(event)
                events.remove(event.key)
            }
        }
    }

    private fun remove(event: Event) {
        for ((key) in this.getKey(event)) {
            // Each word from getKey is removed from this tree; the word's Int is not used.
            remove(getTreeKey(), key, null)
        }
    }
}
