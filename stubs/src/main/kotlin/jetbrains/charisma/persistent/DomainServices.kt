// Stand-in for the host's application-wide objects of the domain: the application metadata, the
// all-users group, the issue filter of "permissions", the silent-change marker and the Quartz
// scheduler with its thread executor; see README, "Stand-ins".
package jetbrains.charisma.persistent

import jetbrains.charisma.event.EventMarker
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUserGroup
import org.quartz.Scheduler
import org.quartz.impl.StdSchedulerFactory
import java.util.Properties
import java.util.concurrent.Executor
import java.util.concurrent.Executors

val xdApplicationMetaData: XdApplicationMetaData get() = XdApplicationMetaData.get()

/** The group every user is in. */
val xdAllUsersGroup: XdUserGroup
    get() = jetbrains.exodus.database.TransientEntityStoreImpl.instance.transactional { XdUserGroup.allUsersGroup() }

object IssuePermissions {
    /** Whether the issue is neither a draft nor deleted. */
    fun isLive(issue: Entity): Boolean = issue.getLink("draftOwner") == null && issue.getProperty("deleted") != true

    /** The issues that are neither drafts nor deleted. */
    fun excludeDraftsAndDeleted(issues: EntityIterable): EntityIterable = EntityIterableBase { issues.filter(::isLive) }
}

val permissions: IssuePermissions get() = IssuePermissions

/** Bean "silentApplyEventMarker": while added, changes send no notifications. */
val silentApplyEventMarker: EventMarker get() = ServiceLocator.getBean("silentApplyEventMarker")

private object Quartz {
    val scheduler: Scheduler by lazy {
        val properties = Properties().apply {
            setProperty("org.quartz.scheduler.instanceName", "workflowScheduler")
            setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true")
            setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool")
            setProperty("org.quartz.threadPool.threadCount", "2")
            setProperty("org.quartz.threadPool.makeThreadsDaemons", "true")
            setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore")
            setProperty("org.quartz.scheduler.skipUpdateCheck", "true")
        }
        StdSchedulerFactory(properties).scheduler.also { it.start() }
    }

    val executor: Executor by lazy {
        Executors.newCachedThreadPool { r -> Thread(r, "scheduled-rules").apply { isDaemon = true } }
    }
}

/** The scheduler of the application's cron jobs (in memory, started on first use). */
val quartzScheduler: Scheduler get() = Quartz.scheduler

/** The executor that cron jobs run their work on. */
val quartzThreadExecutor: Executor get() = Quartz.executor
