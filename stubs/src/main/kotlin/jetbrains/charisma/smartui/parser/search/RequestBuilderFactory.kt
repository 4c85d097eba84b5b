// Stand-in for the host's issue search: bean "requestBuilderFactory", searches within a folder; see README, "Stand-ins".
package jetbrains.charisma.smartui.parser.search

import com.jetbrains.teamsys.dnq.database.EntityModel
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.RequestBuilder

/**
 * Bean "requestBuilderFactory". The folder narrows the search: a project to its issues, a saved query
 * (type "SavedQuery") to the issues matching its "query" too, a tag (type "IssueTag") to the issues
 * whose "tags" link holds it.
 */
open class RequestBuilderFactory {
    open fun newRequestBuilder(query: String?, contextFolder: Entity?): RequestBuilder =
            IssueSearchRequestBuilder(IssueQuery.parse(query), contextFolder)
}

private class IssueSearchRequestBuilder(private val query: IssueQuery, private val folder: Entity?) : RequestBuilder {
    private var user: Entity? = null
    private var secure = false
    private var sort = false

    override fun me(user: Entity): RequestBuilder = apply { this.user = user }

    override fun secure(): RequestBuilder = apply { secure = true }

    override fun sort(): RequestBuilder = apply { sort = true }

    override fun issues(): Iterable<Entity> {
        val folder = folder
        var result = when {
            folder == null -> query.find(null)
            EntityModel.isA(folder.type, "Project") -> query.find(listOf(folder))
            EntityModel.isA(folder.type, "SavedQuery") -> {
                val saved = IssueQuery.parse(folder.getProperty("query") as? String)
                query.find(null).filter { saved.matches(it) }
            }
            EntityModel.isA(folder.type, "IssueTag") -> query.find(null).filter { issue -> issue.getLinks("tags").any { it == folder } }
            else -> throw IllegalArgumentException("Not a search folder: ${folder.type}")
        }
        if (secure) {
            result = result.filter { IssueQuery.isReadable(it, user) }
        }
        if (sort) {
            result = result.sortedWith(compareBy<Entity>(
                    { it.getLink("project")?.getProperty("name") as? String },
                    { (it.getProperty("numberInProject") as? Number)?.toLong() }))
        }
        return result
    }
}
