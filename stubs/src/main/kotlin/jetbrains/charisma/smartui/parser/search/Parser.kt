// Stand-in for the host's issue search: bean "parser", which parses a query for some projects; see README, "Stand-ins".
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity

/**
 * Bean "parser". See IssueQuery for the query forms. Needs the thread's transaction.
 */
open class Parser {
    /** Parses the query for the issues of the projects (all projects when null). */
    open fun parse(projects: Iterable<Entity>?, query: String?, context: Context?): ParseResult {
        val parsed = IssueQuery.parse(query)
        context?.query = parsed.text
        return ParseResult(projects?.toList(), parsed)
    }
}

class ParseResult internal constructor(private val projects: List<Entity>?, private val query: IssueQuery) {
    /** The matching issues that the user (the current user when null) may read. */
    fun getIssues(context: Context?, user: Entity?): Iterable<Entity> =
            query.find(projects).filter { IssueQuery.isReadable(it, user) }
}
