// Stand-in for the host's usage statistics: beans adding counters to the statistics; see README, "Stand-ins".
package jetbrains.charisma.statistics

/**
 * The host's statistics screen (admin/statistics) merges intParams of every bean of this type.
 */
interface StatisticsCommonParamsProvider {
    val intParams: Map<String, Int>
}
