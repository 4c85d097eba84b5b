/*
 * Checks how workflow rules load from scripts. Each test posts rule scripts, prefixed with
 * ENTITIES, to one workflow made through the admin API. It then reads either the rule type and
 * title or the error the server sends back.
 */
package jetbrains.youtrack.workflow.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import org.junit.jupiter.api.Test
import testsupport.Api
import testsupport.Workflows
import testsupport.Workflows.ENTITIES
import testsupport.Workflows.body

class RuleLoadingTest {
    /**
     * Created through the API the first time a test instance uses it, and reused by that
     * instance's add calls.
     */
    private val workflow by lazy { Api.post("admin/workflows", body("name" to "loading")).json["id"].asText() }

    private fun add(name: String, rule: String) = Api.post("admin/workflows/$workflow/rules", body("name" to name, "script" to ENTITIES + rule))

    /**
     * The pipe delimiter keeps the commas inside the scripts in one column; the columns are rule
     * name, expected type and script.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = [
        "on-change|StatelessRule|entities.Issue.onChange({title: 'T', action: function(ctx) {}})",
        "an-action|StatelessActionRule|entities.Issue.action({title: 'T', command: 'do-it', action: function(ctx) {}})",
        "scheduled|StatelessOnScheduleRule|entities.Issue.onSchedule({title: 'T', cron: '0 0 0 * * ?', search: '#Open', action: function(ctx) {}})",
        "machine|StateMachine|entities.Issue.stateMachine({title: 'T', fieldName: 'State', states: {Open: {initial: true, transitions: {start: {targetState: 'In Progress'}}}, 'In Progress': {transitions: {}}}})"])
    fun `each kind of rule loads from its script, with its title`(name: String, type: String, rule: String) {
        val answer = add(name, "exports.rule = $rule;")
        assertEquals(200, answer.status, answer.text)
        assertEquals(type, answer.json["type"].asText())
        assertEquals("T", answer.json["title"].asText())
    }

    /**
     * Each script breaks one property: an action that is not a function, two initial states, or no
     * fieldName. The third column is the text the error must contain.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = [
        "not-a-function|entities.Issue.onChange({title: 'T', action: 42})|action",
        "two-initial|entities.Issue.stateMachine({title: 'T', fieldName: 'State', states: {Open: {initial: true, transitions: {}}, Fixed: {initial: true, transitions: {}}}})|initial",
        "no-field|entities.Issue.stateMachine({title: 'T', states: {Open: {initial: true, transitions: {}}}})|fieldName"])
    fun `a rule with a bad property is refused with the module's error`(name: String, rule: String, property: String) {
        val answer = add(name, "exports.rule = $rule;")
        assertEquals(400, answer.status)
        assertTrue(answer.json["error_description"].asText().contains(property), answer.text)
    }

    @Test
    fun `a script that changes is loaded again`() {
        val id = add("reloaded", "exports.rule = entities.Issue.onChange({title: 'Before', action: function(ctx) {}});").json["id"].asText()
        // Posting a new script to the rule's id replaces the rule, and the answer shows the new
        // title and the action type.
        val changed = Api.post("admin/workflows/$workflow/rules/$id", body("script" to ENTITIES +
            "exports.rule = entities.Issue.action({title: 'After', command: 'again', action: function(ctx) {}});")).json
        assertEquals(listOf("After", "StatelessActionRule"), listOf(changed["title"].asText(), changed["type"].asText()))
    }
}
