package jetbrains.charisma.workflow.gaprest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.Api

class WorkflowsResourceTest {
    @Test
    fun `the started program lists the workflows`() {
        val answer = Api.get("admin/workflows")
        assertEquals(200, answer.status)
        assertTrue(answer.json.isArray)
    }
}
