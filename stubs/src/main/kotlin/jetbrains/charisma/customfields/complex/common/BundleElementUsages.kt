// Stand-in for the host's bundle value usages: what refers to a bundle value (asked before the
// value is deleted); see README, "Stand-ins".
package jetbrains.charisma.customfields.complex.common

/** One thing that uses the value. */
open class BundleElementUsage(open val value: BundleElement? = null) {
    /** Drops the usage (called when the value is deleted anyway). */
    open fun remove() {}

    /** Whether the current user may see this usage. */
    open fun canAccess(): Boolean = true
}

/** Beans that tell the usages of a bundle value. */
interface BundleElementUsagesAnalyzer {
    fun getUsages(element: BundleElement): Collection<BundleElementUsage>
}
