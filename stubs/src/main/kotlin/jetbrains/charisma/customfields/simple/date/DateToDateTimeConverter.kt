// Stand-in for the host's field type migration from date to date-and-time (a Spring bean); both
// types store Long millis, so values stay; see README, "Stand-ins".
package jetbrains.charisma.customfields.simple.date

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.common.dateTimeFieldType

open class DateToDateTimeConverter {
    /** Makes the date field a date-and-time field. */
    open fun convert(prototype: XdCustomFieldPrototype) {
        require(prototype.type == dateFieldType) { "${prototype.name} is not a date field" }
        prototype.typeName = dateTimeFieldType.name
    }
}
