/*
 * Quartz job that reads a scheduled rule and an executor from the job data map. It hands the
 * rule's cron callback to that executor, so the Quartz thread returns without waiting for the
 * rule. Any throwable from the rule is logged with the job key instead of being propagated.
 */
package jetbrains.youtrack.workflow.rules.scheduled

import java.util.concurrent.Executor

import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule

import mu.KLoggable
import mu.KLogger

import org.quartz.Job
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException

class QuartzJobImpl : Job {
    companion object : KLoggable {
        override val logger: KLogger get() = logger()
    }

    @Throws(JobExecutionException::class)
    override fun execute(context: JobExecutionContext) {
        val jobDetail = context.jobDetail
        val dataMap = jobDetail.jobDataMap!!
        // The scheduler must have stored both values under these keys; a missing or wrong-typed
        // entry fails the cast and aborts the job.
        val rule = dataMap.get(StatelessOnScheduleRule.RULE_PARAM) as StatelessOnScheduleRule
        val executor = dataMap.get(StatelessOnScheduleRule.EXECUTOR_PARAM) as Executor
        logger.debug("Quartz job added rule job [${jobDetail.key}] to executor")
        // The rule runs later on the executor's thread, so failures there can no longer reach
        // Quartz as a JobExecutionException and are only logged.
        executor.execute {
            try {
                rule.onCron()
            } catch (t: Throwable) {
                logger.error("Job ${jobDetail.key} threw an unhandled Exception: ", t)
            }
        }
    }
}
