/*
 * On a locale switch, drops every cached rule and project cache, since rules are loaded in the
 * server locale, and then reinstalls the local actions.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.workflow.parser.StatelessEventInstaller
import java.util.Locale
import org.springframework.stereotype.Service

@Service
open class WorkflowTranslator : ITranslator {
    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        (ServiceLocator.getBean("loadedRulesLocal") as LoadedRulesLocal).clearAll()
        (ServiceLocator.getBean("localActionsInstaller") as StatelessEventInstaller).install()
    }

    override fun getOrdinal(): Int {
        return 200
    }
}
