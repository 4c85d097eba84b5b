/*
 * Picks the resolver that workflow wrappers use to read a typed value, an entity reference or a
 * named property of a persistent entity. getPropertyValueResolver is the main path. For issues it
 * tries the project's custom fields first, then issue link names. For link prototypes it tries
 * link type names. After that it tries registered factories for a type and property pair, and
 * finally plain properties and associations from the model metadata. Enum reference resolvers and
 * the specific factories are injected as lists through the setters and kept in maps that every
 * lookup reads. Project custom field lookups go through the current request's data holder when one
 * exists.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.main.LocalScoped
import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.charisma.persistence.customfields.meta.YTypeReference
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.api.workflow.wrappers.TypedValueResolver
import jetbrains.youtrack.api.workflow.wrappers.ValueResolver
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.model.OperationMode
import jetbrains.youtrack.scripts.wrappers.CustomReferenceFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.CustomSimpleFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import jetbrains.youtrack.scripts.wrappers.IssueLinkValueResolver
import jetbrains.youtrack.scripts.wrappers.LinkTypeValueResolver
import jetbrains.youtrack.scripts.wrappers.PredefinedSimpleFieldValueResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.SimpleValueResolver
import jetbrains.youtrack.scripts.wrappers.ValueResolverImpl
import jetbrains.youtrack.scripts.ydata.CustomFieldsAccessControl

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

import mu.KLoggable
import mu.KLogger

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("valueResolveUtil")
@LocalScoped
class ValueResolveUtilImpl: XdValueResolveUtil {
    companion object : KLoggable {
        override val logger: KLogger = logger()

        /**
         * Builds the factory map key by joining type and property with a newline, so "Issue" and
         * "summary" give "Issue\nsummary". The setter and the lookup in getPropertyValueResolver
         * must both build keys this way or factories are never found.
         */
        private fun getSpecificPropertyValueResolverKey(typeName: String, propertyName: String): String
                = "$typeName\n$propertyName"
    }

    /**
     * Filled by setEnumReferenceResolvers and keyed by each resolver's typeName; because
     * associateBy is used, a later resolver with the same typeName replaces an earlier one. As a
     * lateinit property, reading it before injection throws.
     */
    private lateinit var enumReferenceResolvers: Map<String, EnumReferenceResolver<*>>
    private lateinit var specificPropertyValueResolverFactories: Map<String, SpecificPropertyValueResolverFactory>

    @Autowired
    lateinit var modelMetaData: ModelMetaData

    @Autowired
    lateinit var customFieldAccessControl: CustomFieldsAccessControl

    @Autowired
    lateinit var operationMode: OperationMode

    /**
     * YClazz types get an entity resolver whose multiplicity follows the reference's cardinality.
     * Primitive types get a SimpleValueResolver for the mapped primitive type name. Any other kind
     * of type throws with a localized message.
     */
    override fun getTypedValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeReference: YTypeReference): TypedValueResolver {
        val type = typeReference.type
        val name = type.name
        return when (type) {
            is YClazz -> getEntityValueResolver(iterableWrapperFactory, name, typeReference.cardinality.isMultiple)
            is YPrimitiveType -> SimpleValueResolver(iterableWrapperFactory, YPrimitiveType.getPrimitiveTypeName(name))
            else -> throw IllegalArgumentException(localizer.localizedMsg("ValueResolveUtil.Can_t_find_java_class_for_type_{0}", type.name))
        }
    }

    override fun getEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory?, typeName: String, isMultiple: Boolean): EntityValueResolver {
        return getProjectEntityValueResolver(iterableWrapperFactory, null, typeName, isMultiple)
    }

    /**
     * The enum resolver is looked up by type name and is null when no resolver is registered for
     * that type.
     */
    override fun getProjectEntityValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: Entity?, typeName: String, isMultiple: Boolean): EntityValueResolver {
        return EntityValueResolver(iterableWrapperFactory, project, typeName, isMultiple, enumReferenceResolvers[typeName])
    }

    override fun getValueResolver(iterableWrapperFactory: IterableWrapperFactory?): ValueResolver {
        return ValueResolverImpl(iterableWrapperFactory)
    }

    /**
     * Steps run in a fixed order and the first match wins, so a project custom field shadows an
     * issue link or a predefined property with the same name. Returns null when the entity type
     * has no metadata or when no step matches.
     */
    override fun getPropertyValueResolver(iterableWrapperFactory: IterableWrapperFactory?, project: Entity?, entityType: String, propertyName: String): PropertyValueResolver? {
        val entityMetaData = modelMetaData.getEntityMetaData(entityType)
        if (entityMetaData == null) {
            logger.error { "Attempt to call getPropertyValueResolver() for entityType [$entityType]" }
            return null
        }
        val xdProject = project?.toXd<XdProject>()

        if (entityType == XdIssue.entityType) {
            if (xdProject != null) {
                // Custom fields are checked only when a project is given. Without one, issue
                // properties go straight to link names and metadata.
                val field = findProjectCustomField(xdProject, propertyName)
                val prototype = field?.prototype
                if (prototype != null) {
                    // Simple fields are resolved from the prototype alone. Other fields need an
                    // issue association named by the prototype id; when that association is
                    // missing, resolution falls through to the link lookup.
                    if (prototype.type is SimpleCustomFieldType) {
                        return CustomSimpleFieldValueResolver(iterableWrapperFactory, prototype.entity)
                    } else {
                        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(prototype.id)
                        if (associationEndMetaData != null) {
                            return CustomReferenceFieldValueResolver(iterableWrapperFactory, associationEndMetaData, project, prototype.entity, getEnumReferenceResolver(associationEndMetaData))
                        }
                    }
                }
            }
            val resolver = findLinkProperty(iterableWrapperFactory, xdProject, propertyName)
            if (resolver != null) {
                return resolver
            }
        }

        if (entityType == XdIssueLinkPrototype.entityType) {
            val resolver = findLinkTypeResolver(iterableWrapperFactory, xdProject, propertyName)
            if (resolver != null) {
                return resolver
            }
        }

        // A factory registered for this exact type and property pair takes precedence over
        // resolution through class fields and metadata.
        val factory = specificPropertyValueResolverFactories[getSpecificPropertyValueResolverKey(entityType, propertyName)]
        if (factory != null) {
            return factory.create(iterableWrapperFactory, project, entityMetaData, propertyName)
        }

        // Field's database name if the class declares one, otherwise the property name itself
        val dbName = customFieldAccessControl.getYClazz(entityType, operationMode.currentControlDomain)?.findField(propertyName)?.dbName
                ?: propertyName

        // A simple property is checked before an association with the same database name, and only
        // SimplePropertyMetaDataImpl instances count as simple.
        val propertyMetaData = entityMetaData.getPropertyMetaData(dbName)

        if (propertyMetaData is SimplePropertyMetaDataImpl) {
            return PredefinedSimpleFieldValueResolver(iterableWrapperFactory, propertyMetaData, dbName)
        }

        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(dbName)
        if (associationEndMetaData != null) {
            // The project is passed as null here, unlike in the custom reference field case.
            return ReferencePropertyValueResolver(iterableWrapperFactory, null, associationEndMetaData, getEnumReferenceResolver(associationEndMetaData))
        }

        return null
    }

    override fun getEnumReferenceResolver(associationEndMetaData: AssociationEndMetaData): EnumReferenceResolver<*>? {
        // Keyed by the entity type at the opposite end, so the resolver matches the association's
        // target type.
        return enumReferenceResolvers[associationEndMetaData.oppositeEntityMetaData.type]
    }

    /**
     * The leading null lets the chain start uniformly. The outward name, plain or localized, is
     * tried first and gives a resolver flagged true. Only when nothing matches is the inward name
     * tried, limited to directed prototypes and flagged false. With several matches, the first row
     * of the query wins.
     */
    fun findLinkProperty(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, propertyName: String): PropertyValueResolver? = null
            ?: XdIssueLinkPrototype.query((XdIssueLinkPrototype::sourceToTarget eq propertyName) or (XdIssueLinkPrototype::localizedSourceToTarget eq propertyName)).firstOrNull()?.let {
        IssueLinkValueResolver(iterableWrapperFactory, project?.entity, propertyName, it.entity, true, enumReferenceResolvers[XdIssue.entityType])
    }
            ?: XdIssueLinkPrototype.query(((XdIssueLinkPrototype::directed eq true) and ((XdIssueLinkPrototype::targetToSource eq propertyName) or (XdIssueLinkPrototype::localizedTargetToSource eq propertyName)))).firstOrNull()?.let {
        IssueLinkValueResolver(iterableWrapperFactory, project?.entity, propertyName, it.entity, false, enumReferenceResolvers[XdIssue.entityType])
    }

    /**
     * Matches a link prototype by its name or localized name and returns null when none matches.
     */
    override fun findLinkTypeResolver(iterableWrapperFactory: IterableWrapperFactory?, project: XdProject?, linkName: String): PropertyValueResolver? = null
            ?: XdIssueLinkPrototype.query((XdIssueLinkPrototype::name eq linkName) or (XdIssueLinkPrototype::localizedName eq linkName)).firstOrNull()?.let {
        LinkTypeValueResolver(iterableWrapperFactory, project?.entity, it.entity, enumReferenceResolvers[XdIssue.entityType])
    }

    @Autowired
    fun setEnumReferenceResolvers(enumReferenceResolvers: List<EnumReferenceResolver<*>>) {
        this.enumReferenceResolvers = enumReferenceResolvers.associateBy { it.typeName }
    }

    @Autowired
    fun setSpecificPropertyValueResolver(resolvers: List<SpecificPropertyValueResolverFactory>) {
        this.specificPropertyValueResolverFactories = resolvers.associateBy { getSpecificPropertyValueResolverKey(it.typeName, it.propertyName) }
    }

    fun findProjectCustomField(project: XdProject, fieldName: String): XdProjectCustomField? =
            findProjectCustomField(project.entity, fieldName)?.toXd()

    /**
     * Checks the request-scoped holder first. On a miss it looks the field up and stores the
     * result, null included, in the holder. With no holder, every call queries again.
     */
    override fun findProjectCustomField(project: Entity, fieldName: String): Entity? {
        val xdProject = project.toXd<XdProject>()
        val dto = IssueRequestDataHolder.get()
        if (dto != null && dto.hasProjectCustomField(project, fieldName)) {
            return dto.getProjectCustomField(project, fieldName)
        }
        // fieldName is tried first as a prototype name, then as a prototype id.
        val field = XdCustomFieldPrototype.findPrototype(fieldName)?.getProjectCustomField(xdProject)
                ?: XdCustomFieldPrototype.findPrototypeById(fieldName)?.getProjectCustomField(xdProject)
        dto?.setProjectCustomField(project, fieldName, field?.entity)
        return field?.entity
    }
}
