/*
 * Builds Quartz cron triggers identified by the fully qualified name within the group, with firing
 * times computed in the given time zone. The component is registered under the bean name that the
 * top-level accessor looks up.
 */
package jetbrains.youtrack.workflow.rules.scheduled

import java.text.ParseException
import java.util.TimeZone

import jetbrains.youtrack.workflow.model.TriggerFactory

import org.quartz.CronExpression
import org.quartz.CronScheduleBuilder
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey
import org.springframework.stereotype.Component

@Component("triggerFactory")
open class CronTriggerFactoryImpl : TriggerFactory {
    @Throws(ParseException::class)
    override fun createTrigger(name: String, fqName: String, groupName: String,
                               cronExpression: String, timeZone: TimeZone): Trigger {
        return TriggerBuilder.newTrigger()
                .withIdentity(TriggerKey.triggerKey(fqName, groupName))
                .withSchedule(CronScheduleBuilder.cronSchedule(CronExpression(cronExpression)).inTimeZone(timeZone))
                .build()
    }
}
