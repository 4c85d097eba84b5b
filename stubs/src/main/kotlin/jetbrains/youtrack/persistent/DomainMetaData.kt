// Stand-in for the host's domain: registers what the domain's entity types hold in ModelMetaData,
// so that value resolvers find properties and links by name; see README, "Stand-ins".
package jetbrains.youtrack.persistent

import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl

/** Properties as name to primitive type ("String", "Long", "Integer", "Double", "Boolean"). */
fun registerProperties(entityType: String, vararg properties: Pair<String, String>) {
    val meta = ModelMetaData.getInstance().getOrCreate(entityType)
    properties.forEach { (name, type) -> meta.add(SimplePropertyMetaDataImpl(name, type)) }
}

/** A link of the entity type to entities of oppositeType. */
fun registerLink(entityType: String, name: String, oppositeType: String, multiple: Boolean) {
    ModelMetaData.getInstance().getOrCreate(entityType).add(AssociationEndMetaData(name, oppositeType, multiple))
}
