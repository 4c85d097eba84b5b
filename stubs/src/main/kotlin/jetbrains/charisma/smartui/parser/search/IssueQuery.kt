// Stand-in for the host's issue search: a parsed query, evaluated on the store; see README, "Stand-ins".
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.IssuePermissions
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.toXd

/**
 * The forms understood, all terms of a query joined by "and":
 * - `<field>: <value>[, <value>...]`: the issue's field has one of the values. `project` is the
 *   issue's project (short name or name); any other name is a custom field prototype's name.
 * - `#<value>`: some field of the issue's project has the value on the issue, or the issue has a tag
 *   of that name.
 * - any other word: the summary or the description contains it.
 * A value or field name with spaces is written in braces: `State: {In Progress}`, `{Fix versions}: 1.0`;
 * a field name with spaces is also recognised without braces. Names and values ignore case.
 */
class IssueQuery private constructor(val text: String, private val terms: List<Term>) {

    /** The issues of the projects (all projects when null) that match, neither deleted nor drafts. */
    fun find(projects: Iterable<Entity>?): List<Entity> {
        val source: Sequence<Entity> = if (projects == null) {
            QueryOperations.queryGetAll<Entity>("Issue").asSequence()
        } else {
            projects.asSequence().flatMap { QueryOperations.query<Entity>(null, "Issue", LinkEqual("project", it)).asSequence() }
        }
        return source.distinct().filter { IssuePermissions.isLive(it) && matches(it) }.toList()
    }

    fun matches(issue: Entity): Boolean = terms.all { it.matches(issue) }

    private interface Term {
        fun matches(issue: Entity): Boolean
    }

    private class ProjectTerm(private val values: List<String>) : Term {
        override fun matches(issue: Entity): Boolean {
            val project = issue.getLink("project") ?: return false
            val names = listOfNotNull(project.getProperty("shortName") as? String, project.getProperty("name") as? String)
            return values.any { value -> names.any { it.equals(value, ignoreCase = true) } }
        }
    }

    private class FieldTerm(private val prototype: XdCustomFieldPrototype, private val values: List<String>) : Term {
        override fun matches(issue: Entity): Boolean {
            val presentations = presentationsOf(prototype.getValue(issue.toXd<XdIssue>()))
            return values.any { value -> presentations.any { it.equals(value, ignoreCase = true) } }
        }
    }

    private class AnyValueTerm(private val value: String) : Term {
        override fun matches(issue: Entity): Boolean {
            val xdIssue = issue.toXd<XdIssue>()
            if (xdIssue.fieldPrototypes.any { prototype ->
                        presentationsOf(prototype.getValue(xdIssue)).any { it.equals(value, ignoreCase = true) }
                    }) {
                return true
            }
            return issue.getLinks("tags").any { (it.getProperty("name") as? String).equals(value, ignoreCase = true) }
        }
    }

    private class TextTerm(private val word: String) : Term {
        override fun matches(issue: Entity): Boolean =
                listOf("summary", "description").any { textOf(issue, it)?.contains(word, ignoreCase = true) == true }

        private fun textOf(issue: Entity, name: String): String? =
                issue.getProperty(name) as? String ?: issue.getBlobString(name)
    }

    companion object {
        fun parse(query: String?): IssueQuery {
            val text = query ?: ""
            return IssueQuery(text, Tokenizer(text).terms())
        }

        /** Whether the user (the current user when null) may read the issue. */
        fun isReadable(issue: Entity, user: Entity?): Boolean {
            val xdIssue = issue.toXd<XdIssue>()
            return if (user == null) xdIssue.isAccessible(Operation.READ) else xdIssue.isAccessible(Operation.READ, user.toXd<XdUser>())
        }

        /** The texts a field value is known by: a name, a login or a full name, or the value itself. */
        private fun presentationsOf(value: Any?): List<String> = when (value) {
            null -> emptyList()
            is String -> listOf(value)
            is XdEntity -> presentationsOf(value.entity)
            is Entity -> listOf("name", "login", "fullName").mapNotNull { value.getProperty(it) as? String }
            is XdQuery<*> -> value.asIterable().flatMap { presentationsOf(it) }
            is Iterable<*> -> value.flatMap { presentationsOf(it) }
            else -> listOf(value.toString())
        }

        private fun findField(name: String): XdCustomFieldPrototype? = XdCustomFieldPrototype.findPrototype(name)
    }

    private class Tokenizer(private val text: String) {
        private var pos = 0

        fun terms(): List<Term> {
            val result = ArrayList<Term>()
            while (true) {
                while (pos < text.length && (text[pos].isWhitespace() || text[pos] == ',')) pos++
                if (pos >= text.length) return result
                result.add(term())
            }
        }

        private fun term(): Term {
            if (text[pos] == '#') {
                pos++
                return AnyValueTerm(word())
            }
            val field = fieldName()
            if (field != null) {
                val values = values()
                return if (field.equals("project", ignoreCase = true)) ProjectTerm(values)
                else FieldTerm(findField(field)!!, values)
            }
            return TextTerm(word())
        }

        /**
         * The field name when one and a colon come next; the position then follows the colon. A single
         * word or a braced name before the colon must be a known field; several words are a field name
         * only when known (otherwise the first of them is a text word).
         */
        private fun fieldName(): String? {
            val colon = text.indexOf(':', pos)
            if (colon < 0) return null
            val candidate = text.substring(pos, colon).trim()
            val braced = candidate.length >= 2 && candidate.startsWith("{") && candidate.endsWith("}")
            val name = if (braced) candidate.substring(1, candidate.length - 1).trim() else candidate
            if (name.isEmpty() || name.any { it == '{' || it == '}' || it == '#' || it == ',' }) return null
            val known = name.equals("project", ignoreCase = true) || findField(name) != null
            if (!known && !braced && name.any { it.isWhitespace() }) return null
            if (!known) throw IllegalArgumentException("Unknown field in search query: $name")
            pos = colon + 1
            return name
        }

        /** Comma-separated values; a comma followed by "<word>:" ends the list (a new field term follows). */
        private fun values(): List<String> {
            val result = ArrayList<String>()
            while (true) {
                skipSpaces()
                result.add(word())
                skipSpaces()
                if (pos >= text.length || text[pos] != ',') return result
                pos++
                skipSpaces()
                val save = pos
                word()
                val fieldFollows = pos < text.length && text[pos] == ':'
                pos = save
                if (fieldFollows) return result
            }
        }

        /** A braced text or the characters up to a space or a comma. */
        private fun word(): String {
            if (pos >= text.length) return ""
            if (text[pos] == '{') {
                val end = text.indexOf('}', pos)
                val closing = if (end < 0) text.length else end
                val result = text.substring(pos + 1, closing).trim()
                pos = if (end < 0) text.length else end + 1
                return result
            }
            val start = pos
            while (pos < text.length && !text[pos].isWhitespace() && text[pos] != ',') pos++
            return text.substring(start, pos)
        }

        private fun skipSpaces() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }
    }
}
