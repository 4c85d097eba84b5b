/*
 * Describes a workflow rule's need for a custom field that the given project lacks, and works out
 * which fixes could supply it. Equality and hashing use the project and the required field's name,
 * type name, multiple flag and primitive flag, so the rule and the type requirement never make two
 * problems differ. The quickFixes getter tries each registered custom field type that matches the
 * required type name. For each one it runs the rule's type checker against a resolver modelled on
 * that type, then reads a shared listener to see whether the check passed. The listener's flag
 * only ever turns off, so it must be reset after each candidate.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistence.customfields.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.mps.internal.collections.runtime.ListSequence
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.QuickFix
import jetbrains.youtrack.workflow.checker.TypeProblemListener
import jetbrains.youtrack.workflow.checker.getTypeChecker
import jetbrains.youtrack.workflow.checker.problem.fix.AttachFieldFix
import jetbrains.youtrack.workflow.checker.problem.fix.CreateFieldFix
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import jetbrains.youtrack.workflow.wrappers.valueResolveUtil
import kotlin.collections.ArrayList

class NoSuchFieldProblem(val rule: Rule,
                         val project: XdProject,
                         val typeRequirement: TypeRequirement?,
                         val fieldRequirement: FieldRequirement?) : ValidationProblem() {
    /**
     * Built once at construction; when there is no field requirement, the name argument is null.
     */
    override val message: String = localizer.localizedMsg("NoSuchFieldProblem.Add_the_{0}_field_to_the_{1}_project",
            fieldRequirement?.name,
            project.name)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is NoSuchFieldProblem) {
            val thisReq = fieldRequirement
            val thatReq = other.fieldRequirement
            val thisType = thisReq?.type
            val thatType = thatReq?.type
            if (project == other.project
                    && thisReq?.name == thatReq?.name
                    && thisType?.name == thatType?.name
                    && (thisType?.multiple ?: false) == (thatType?.multiple ?: false)
                    && (thisType?.primitive ?: false) == (thatType?.primitive ?: false)) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        val type = fieldRequirement?.type
        return project.hashCode() xor
                (fieldRequirement?.name?.hashCode() ?: 0) xor
                (type?.name?.hashCode() ?: 0) xor
                (type?.multiple?.hashCode() ?: 0) xor
                (type?.primitive?.hashCode() ?: 0)
    }

    override val quickFixes: Iterable<QuickFix>
        get() {
            if (fieldRequirement == null) {
                return emptyList()
            }
            val result = ListSequence.fromList(ArrayList<QuickFix>())
            val name = fieldRequirement.name
            val fieldTypeRequirement = fieldRequirement.type
            // A required type with no name can't be matched to any field type, so no fixes are
            // offered.
            val typeName = fieldTypeRequirement.name ?: return emptyList()
            val listener = MyTypeProblemListener()
            val typeChecker = getTypeChecker(rule, valueResolveUtil, listener)
            // A fresh requirement carrying only the required type, reused for every candidate
            // check.
            val req = FieldRequirement()
            req.type = fieldTypeRequirement
            // Matching ignores case and accepts either the value type or the type's own name, so a
            // required name "string" matches a type whose valueType is "String".
            customFieldTypesManager.types.filter {type ->
                        typeName.equals(type.valueType, true) ||
                                typeName.equals(type.name, true)
                    }
                    .forEach { type ->
                        val myEntityValueResolver = MyEntityValueResolver(type, name)
                        // The check reports through the listener, and any noSuchField, badTypeName
                        // or badCardinality call marks this candidate as unsuitable.
                        typeChecker.checkField(req, myEntityValueResolver)
                        if (listener.isApplicable) {
                            val prototype = XdCustomFieldPrototype.findPrototype(name)
                            // With no prototype of that name a new field is proposed, and a
                            // prototype of the same type is attached. A prototype of a different
                            // type yields no fix for this candidate.
                            if (prototype == null) {
                                result.add(CreateFieldFix(project, name, type, fieldTypeRequirement.values))
                            } else if (prototype.type == type) {
                                result.add(AttachFieldFix(project, prototype, fieldTypeRequirement.values))
                            }
                        }
                        // reset before checking the next candidate type
                        listener.isApplicable = true
                    }
            return result
        }


    /**
     * Collects the checker's verdict for one candidate type; noSuchValue leaves the flag
     * unchanged, so missing values don't rule a type out.
     */
    private inner class MyTypeProblemListener : TypeProblemListener {
        var isApplicable = true

        override fun noSuchField(typeRequirement: TypeRequirement, fieldRequirement: FieldRequirement) {
            isApplicable = false
        }

        override fun noSuchValue(requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String) {

        }

        override fun badTypeName(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
            isApplicable = false
        }

        override fun badCardinality(fieldRequirement: FieldRequirement, resolver: TypedValueResolver) {
            isApplicable = false
        }
    }

    /**
     * Presents a custom field type to the checker as if it were an existing field: value type and
     * multiplicity come from the type, properties resolve on the value type, primitive means a
     * SimpleCustomFieldType, and enum references never resolve.
     */
    inner class MyEntityValueResolver internal constructor(private val type: CustomFieldType<*, *>, name: String) : EntityValueResolver(null, null, type.valueType, type.isMultiValue, null) {

        override fun resolveProperty(name: String): PropertyValueResolver? {
            return internalResolveProperty(type.valueType, name)
        }

        override fun isPrimitive(): Boolean {
            return type is SimpleCustomFieldType<*, *>
        }

        override fun resolveEnumReference(enumReference: String): Any? {
            return null
        }
    }

}
