// Stand-in for the host's localization: the server locale and localized messages; see README, "Stand-ins".
package jetbrains.youtrack.api.l10n

import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdApplicationMetaData
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import java.util.Locale

/**
 * Bean "youTrackLocalizer". Messages come from the "localizer" bean. The server locale is the locale
 * the server works in (rules are built in it), kept in the application metadata; a switch calls the
 * ITranslator beans in ordinal order.
 */
open class YouTrackLocalizer : ApplicationContextAware {
    private var applicationContext: ApplicationContext? = null
    private val threadLocale = ThreadLocal<Locale?>()

    /** The stored server locale (read in the thread's transaction, or in one of its own). */
    val serverLocale: Locale
        get() = TransientEntityStoreImpl.instance.transactional { XdApplicationMetaData.get().locale }

    /** The locale of the current thread: the server locale unless a block runs in another one. */
    val locale: Locale
        get() = threadLocale.get() ?: serverLocale

    fun localizedMsg(key: String, vararg args: Any?): String =
        ServiceLocator.getBean<Localizer>("localizer").localizedMsg(key, *args)

    /** Runs the block with the server locale as the locale of the current thread. */
    fun <T> doInServerLocale(block: () -> T): T {
        val old = threadLocale.get()
        threadLocale.set(serverLocale)
        try {
            return block()
        } finally {
            threadLocale.set(old)
        }
    }

    /**
     * Stores the new server locale and tells the ITranslator beans, in ascending ordinal order, all in
     * the thread's transaction (or in one of its own).
     */
    @Synchronized
    fun changeServerLocale(newLocale: Locale) {
        TransientEntityStoreImpl.instance.transactional {
            val metaData = XdApplicationMetaData.get()
            val oldLocale = metaData.locale
            if (oldLocale != newLocale) {
                metaData.localeName = newLocale.toLanguageTag()
                val context = applicationContext ?: ServiceLocator.getApplicationContext()
                context?.getBeansOfType(ITranslator::class.java)?.values
                    ?.sortedBy { it.ordinal }
                    ?.forEach { it.toLocale(oldLocale, newLocale) }
            }
        }
    }

    override fun setApplicationContext(applicationContext: ApplicationContext) {
        this.applicationContext = applicationContext
    }
}
