// Stand-in for the host's script data: what scripts of an access control domain know of fields,
// entity types and link types (bean "customFieldsAccessControl"): custom fields as YCustomField
// (id = the prototype's entity id), entity types as YClazz over the model metadata (a field's
// db name is its name), link types as YLinkType; see README, "Stand-ins".
package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldType
import jetbrains.charisma.persistence.customfields.meta.YCardinality
import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.charisma.persistence.customfields.meta.YField
import jetbrains.charisma.persistence.customfields.meta.YLinkType
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType
import jetbrains.charisma.persistence.customfields.meta.YType
import jetbrains.charisma.persistence.customfields.meta.YTypeReference
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asSequence
import org.springframework.beans.factory.annotation.Autowired

/** Fields that a plug-in adds to every project for scripts (no bundles needed). */
interface AdditionalCustomFieldsProvider {
    fun getAdditionalCustomFieldsNoBundles(project: Entity): Iterable<YCustomField>
}

open class CustomFieldsAccessControl {
    @set:Autowired(required = false)
    var additionalFieldsProviders: Collection<AdditionalCustomFieldsProvider> = emptyList()

    fun loadLinks(): Collection<YLinkType> = XdIssueLinkPrototype.all().asSequence()
        .map { YLinkType(it.name, it.sourceToTarget, it.targetToSource, it.directed) }
        .toList()

    /** The field as scripts of the domain see it: name, localized name, id and value type. */
    fun createCustomField(prototype: XdCustomFieldPrototype?, project: XdProject?, field: XdProjectCustomField?,
                          domain: AccessControlDomain): YCustomField {
        val p = prototype ?: field?.prototype ?: throw IllegalArgumentException("A custom field needs a prototype")
        val type = p.type
        return YCustomField(p.name, p.localizedName, domain, p.entityId.toString()).apply {
            typeRef = YTypeReference(valueType(type.valueType, type is SimpleCustomFieldType<*, *>), YCardinality.of(type.isMultiValue))
        }
    }

    /** The entity type as scripts of the domain see it, or null if it is unknown. */
    fun getYClazz(entityType: String, controlDomain: AccessControlDomain): YClazz? {
        ModelMetaData.getInstance().getEntityMetaData(entityType) ?: return null
        return MetaDataYClazz(entityType)
    }

    companion object {
        /** The script type of a value type: a primitive type ("date" is "instant"), else an entity class. */
        fun valueType(valueType: String, primitive: Boolean): YType =
            if (primitive) YPrimitiveType(YPrimitiveType.findScriptTypeName(valueType) ?: valueType) else YClazz(valueType)
    }

    /** The fields of an entity type are looked up in the model metadata. */
    private class MetaDataYClazz(name: String) : YClazz(name) {
        override fun findField(name: String?): YField? {
            val meta = ModelMetaData.getInstance().getEntityMetaData(getName())?.getPropertyMetaData(name ?: return null) ?: return null
            val type = when (meta) {
                is SimplePropertyMetaDataImpl -> YTypeReference(YPrimitiveType(YPrimitiveType.findScriptTypeName(YPrimitiveType.getPrimitiveTypeName(meta.primitiveType)) ?: meta.primitiveType), YCardinality.SINGLE)
                is AssociationEndMetaData -> YTypeReference(YClazz(meta.oppositeEntityMetaData.type), YCardinality.of(meta.isMultiple))
                else -> null
            }
            return YField(name, name, type)
        }
    }
}

val customFieldsAccessControl: CustomFieldsAccessControl
    get() = ServiceLocator.getBean("customFieldsAccessControl")
