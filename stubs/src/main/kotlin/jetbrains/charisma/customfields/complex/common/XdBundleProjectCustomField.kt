// Stand-in for the host's bundle fields of a project: a project field whose values are the
// elements of a field bundle (link "bundle"); see README, "Stand-ins".
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd

open class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>()

    override val bundle: XdFieldBundle
        get() = entity.getLink("bundle")?.toXd() ?: throw IllegalStateException("Field ${prototype.name} of ${project.name} has no bundle")
}
