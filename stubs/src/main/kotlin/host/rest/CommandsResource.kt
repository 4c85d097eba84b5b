// Stand-in host's command line: POST commands {query, issues} applies a command to the issues.
// Forms: "<tree> <value>" where the first word names a prefix tree (e.g. "Event start",
// "Action assign-to-me"), "<field> <value>" for a field of the issues' project (moved by its state
// machine where one drives it), and a bare value of any prefix tree ("start").
package host.rest

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.persistence.findField
import jetbrains.charisma.parser.filter.PrefixTrees
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue
import jetbrains.youtrack.api.commands.Command
import jetbrains.youtrack.api.commands.CommandList
import jetbrains.youtrack.api.commands.CommandParserPredicate
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.parser.SelectionContext
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Path("commands")
class CommandsResource {
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun apply(body: String): Any {
        val data = ObjectMapper().readTree(body)
        val query = data.path("query").asText().trim()
        val issues = data.path("issues").map { IssuesResource.find(it.asText()) }
        if (query.isEmpty() || issues.isEmpty()) throw BadRequestException("A command needs a query and issues")
        if (issues.any { !it.isAccessible(Operation.UPDATE) }) throw ForbiddenException("Access denied")
        val treeValue = treeValue(query)
        if (treeValue != null) {
            execute(query, treeValue, issues)
        } else {
            setField(query, issues)
        }
        return issues.map { IssuesResource.IssueAnswer(it) }.let { answers ->
            object : host.web.RenderedAfterFlush {
                override fun render(): Any = answers.map { it.render() }
            }
        }
    }

    /** The value the query names in a prefix tree: after a first word naming the tree, or alone. */
    private fun treeValue(query: String): BaseFieldValue<*>? {
        val entries = PrefixTrees.getInstance().entries
        val first = query.substringBefore(' ')
        val named = entries.firstOrNull { it.treeKey.equals(first, ignoreCase = true) }
        val (trees, text) = if (named != null && query.contains(' ')) listOf(named) to query.substringAfter(' ').trim() else entries to query
        return trees.asSequence().flatMap { entry ->
            entry.tree.getByPrefix(text.substringBefore(' ')).asSequence().filterIsInstance<BaseFieldValue<*>>()
        }.firstOrNull { it.name.equals(text, ignoreCase = true) }
    }

    private fun execute(query: String, value: BaseFieldValue<*>, issues: List<XdIssue>) {
        val factory = value as? ICommandExecutorFactory ?: throw BadRequestException("[$query] is not a command")
        val context = SelectionContext(issues.map { it.entity }, null)
        val commands = CommandList()
        val field = value.aloneField
        if (!factory.canCreateExecutor(CommandParserPredicate(null, field, context, commands))) {
            throw BadRequestException("Command [$query] can't be applied to ${issues.joinToString { it.idReadable }}")
        }
        val executor = factory.create(commands, null, field, context)
        commands.add(Command(executor))
        issues.forEach { executor.execute(it.entity) }
    }

    /** "<field> <value>": the longest leading words naming a field of every issue's project. */
    private fun setField(query: String, issues: List<XdIssue>) {
        val words = query.split(' ').filter { it.isNotEmpty() }
        val split = (words.size - 1 downTo 1).firstOrNull { n ->
            val name = words.take(n).joinToString(" ")
            issues.all { it.project.findField(name) != null }
        } ?: throw BadRequestException("Unknown command [$query]")
        val name = words.take(split).joinToString(" ")
        val value = ObjectMapper().nodeFactory.textNode(words.drop(split).joinToString(" "))
        issues.forEach { IssuesResource.setField(it, name, value) }
    }
}
