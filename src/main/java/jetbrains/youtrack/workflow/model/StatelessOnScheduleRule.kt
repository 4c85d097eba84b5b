/*
 * Runs a workflow rule on a cron schedule. start registers a Quartz job, keyed by the rule's fully
 * qualified name, whose job data holds the rule itself and an executor. stop deletes the job under
 * that same key. onCron skips runs that come too soon after lastRunStart, then acts as the
 * workflow user. It gathers issues from every valid project, through the issues provider or the
 * where clause, and handles the cron event for each issue in its own transaction. The silent flag
 * wraps the run in a marker that is added first and removed at the end.
 */
package jetbrains.youtrack.workflow.model

import java.text.ParseException
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.persistent.quartzScheduler
import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils.getTransientStore
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.workflow.checker.isValid
import jetbrains.youtrack.workflow.ext.statelessOnScheduleRulesListener
import jetbrains.youtrack.workflow.rules.scheduled.QuartzJobImpl
import jetbrains.youtrack.workflow.rules.scheduled.triggerFactory
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.union
import mu.KLoggable
import mu.KLogger
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobKey
import org.quartz.SchedulerException

/**
 * The secondary constructor sets an issues provider, which overrides where when issues are
 * collected.
 */
class StatelessOnScheduleRule(name: String? = null,
                              event: Event? = null ,
                              var cronExp: String? = null,
                              var where: IWhere? = null,
                              action: Action? = null) : StatelessRule() {

    companion object : KLoggable {
        /**
         * These are the keys under which start stores this rule and the executor in the Quartz job
         * data map.
         */
        internal var RULE_PARAM = "RULE_PARAM"
        internal var EXECUTOR_PARAM = "EXECUTOR_PARAM"
        /**
         * start and stop both build the job key from this group, so changing it between the two
         * calls would leave stop unable to find the job.
         */
        var QUARTZ_GROUP_NAME = "workflow"

        override val logger: KLogger = logger()

        // Applies the unit to each issue, ordered by number in project, each in its own new transaction.
        fun doUnit(issues: XdQuery<out XdIssue>, unit: (XdIssue) -> Unit) {
            // isNew = true asks for a fresh transaction for each issue instead of joining the
            // caller's transaction.
            val issueIterator = issues.sortedBy(XdIssue::numberInProject).iterator()
            while (issueIterator.hasNext()) {
                val issue = issueIterator.next()
                getTransientStore().transactional(readonly = false, isNew = true) {
                    unit(issue)
                }
            }
        }
    }

    /**
     * When true, onCron adds silentApplyEventMarker for the whole run and removes it in its outer
     * finally block.
     */
    var silent = false
    private var issuesProvider: IssuesProvider? = null
    /**
     * Stays null until start succeeds or onCron runs, and is the value the run-interval check
     * compares against.
     */
    private var lastRunStart: Long? = null

    init {
        setName(name)
        setEvent(event)
        setAction(action)
    }

    constructor(name: String, cronExp: String, issueProvider: IssuesProvider, action: Action) : this(name, Event.CRON, cronExp, action = action) {
        this.issuesProvider = issueProvider
    }

    fun setIssuesProvider(issuesProvider: IssuesProvider) {
        this.issuesProvider = issuesProvider
    }

    /**
     * For each valid project, the provider's issues are used if a provider is set, otherwise all
     * of the project's issues if where is null, otherwise the project's issues filtered by where's
     * node. For example, two valid projects with neither filter give the union of all their issues
     * and a warning.
     */
    private val issues: XdQuery<XdIssue>
        get() {
            val projects: XdQuery<XdProject> = getProjects().asQuery(XdProject)
            val activeProjects = projects.asIterable().filter { project -> this.isValid(project) }
            var issues = XdIssue.emptyQuery()
            for (project in activeProjects) {
                issues = issues.union(if (issuesProvider != null)
                    issuesProvider!!.getIssues(project.entity).asQuery(XdIssue)
                else if (where == null)
                    XdIssue.query(XdIssue::project eq project)
                else {
                    val node = where!!.build(project.entity).node
                            ?: throw NullPointerException("$fullName: on schedule rule where returned null NodeBase")
                    XdIssue.query(XdIssue::project eq project).query(node)
                }
                )
            }

            // Warns only when neither filter is set and at least one of the projects is not
            // archived.
            if (issuesProvider == null && where == null && projects.any(XdProject::archived ne true)) {
                logger.warn("[$fullName] will be applied for all issues!")
            }

            // Drafts and deleted issues are removed only after all projects have been unioned.
            return permissions.excludeDraftsAndDeleted(issues.entityIterable).asQuery(XdIssue)
        }

    private val isNextRunAllowed get() = SchedulingOptions.isNextCronJobAllowed(lastRunStart, SchedulingOptions.getMinIntervalBetweenScheduledJobsForHostedYouTrack())

    /**
     * Putting the store location in front keeps job names apart for the same rule in different
     * stores.
     */
    override fun getFqName(): String? = "${persistentEntityStore.location}:${fullName.toString()}"

    fun start() {
        try {
            val dataMap = HashMap<String, Any>()
            dataMap.put(RULE_PARAM, this)
            dataMap.put(EXECUTOR_PARAM, quartzThreadExecutor)
            val jobDetail = JobBuilder.newJob(QuartzJobImpl::class.java)
                    .withIdentity(fqName!!, QUARTZ_GROUP_NAME)
                    .usingJobData(JobDataMap(dataMap))
                    .build()

            val trigger = triggerFactory.createTrigger(
                    name, fqName, QUARTZ_GROUP_NAME,
                    cronExp,
                    xdApplicationMetaData.timezone.toTimeZone())

            quartzScheduler.scheduleJob(jobDetail, trigger)

            // This is set only after scheduling succeeds, so the first cron firing is also checked
            // against the minimum interval.
            lastRunStart = System.currentTimeMillis()
        } catch (e: ParseException) {
            // Scheduling errors are logged and swallowed here, which leaves the rule unscheduled
            // and lastRunStart unchanged.
            logger.error("Malformed cron expression " + cronExp + " in stateless schedule workflow rule " + fqName + ". Job was not scheduled.")
        } catch (e: SchedulerException) {
            logger.error("Cron job for rule " + fqName + " with cron " + cronExp + " can't be scheduled.")
        }

    }

    fun stop() {
        try {
            val jobName = fqName
            val isJobDeleted = quartzScheduler.deleteJob(JobKey(jobName!!, QUARTZ_GROUP_NAME))
            if (isJobDeleted) {
                logger.debug("Rule job [" + jobName + "] in group " + QUARTZ_GROUP_NAME + " was successfully deleted")
            } else {
                logger.info("Rule job [" + jobName + "] in group " + QUARTZ_GROUP_NAME + " was not found on deletion attempt")
            }
        } catch (e: SchedulerException) {
            // Unlike start, stop wraps scheduler failures and rethrows them.
            throw RuntimeException(e)
        }

    }

    override fun getOnBehalfOfUser() = ServiceLocator.getBean("workflowUser") as Entity?

    internal fun onCron() {

        // The return comes before every try block, so a skipped run neither sets the marker nor
        // notifies the listener.
        if (!isNextRunAllowed) return

        // The time is recorded before the work begins, so the interval is measured from one run
        // start to the next.
        lastRunStart = System.currentTimeMillis()
        try {
            if (silent) silentApplyEventMarker.add()
            try {
                principalManager.setTemporaryServerPrincipal(onBehalfOfUser)
                getTransientStore().transactional {
                    ruleLoader.runInContext {
                        doUnit(issues) { issue ->
                            val context = EventContext(issue.entity, this)
                            context.ruleFqName = fullName.toString()
                            context.requirements = requirements
                            try {
                                handle(Event.CRON, context)
                                context.applyIterableChanges()
                            } catch (ex: LogicException) {
                                logger.error("Failed to execute action for issue " + issue.idReadable, ex)
                                revert()
                            }
                        }
                    }
                }
            } finally {
                // Always cleared, even when the run throws, so the temporary principal does not
                // leak past this run.
                principalManager.unsetTemporaryServerPrincipal()
            }
        } finally {
            if (silent)
                silentApplyEventMarker.remove()
            // The listener is told the rule has executed even when the run failed.
            statelessOnScheduleRulesListener.ruleHasExecuted(name)
        }
    }
}
