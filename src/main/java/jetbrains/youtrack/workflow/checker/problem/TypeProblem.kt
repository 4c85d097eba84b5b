/*
 * Abstract base that pairs the field requirement a workflow expects with the resolver of the value
 * actually found; subclasses supply the message.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.workflow.requirement.FieldRequirement

abstract class TypeProblem(
    val expectedFieldRequirement: FieldRequirement,
    val actualValueResolver: TypedValueResolver
) : ValidationProblem()
