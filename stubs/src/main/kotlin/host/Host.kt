// Stand-in host: the program's start. It seeds the in-memory store, builds the Spring context
// (the module's packages and bean declarations, and the stand-in's beans), runs the module's
// start-up as the host does, and serves HTTP on 127.0.0.1 with Jetty and Jersey.
package host

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import host.web.RequestFilter
import jetbrains.charisma.workflow.gaprest.EntityWorkflowRuleParameter
import jetbrains.charisma.workflow.gaprest.Workflow
import jetbrains.charisma.workflow.gaprest.WorkflowRuleParameter
import jetbrains.charisma.workflow.gaprest.WorkflowRuleUsage
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.scripts.gaprest.Script
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistence.XdEntityScriptParameter
import jetbrains.youtrack.workflow.persistence.XdScriptParameter
import jetbrains.youtrack.workflow.persistence.XdScriptUsage
import jetbrains.charisma.refactoring.Refactoring
import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.exodus.database.TransientEntityStoreImpl
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateHolder
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.workflow.configuration.WorkflowIssueListener
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.scripts.loader.ScriptsLoader
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import mu.KLogging
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.util.EnumSet
import javax.servlet.DispatcherType

/** What the start reads: the port (on 127.0.0.1) and the data file to seed the store from. */
class Settings(val port: Int = 8080, val dataFile: String? = null) {
    companion object {
        /** From `--port=N` and `--data=FILE`, else the system properties `port` and `data`. */
        fun parse(args: Array<String>): Settings {
            fun arg(name: String) = args.firstOrNull { it.startsWith("--$name=") }?.substringAfter('=') ?: System.getProperty(name)
            return Settings(arg("port")?.toInt() ?: 8080, arg("data"))
        }
    }
}

class Host(private val settings: Settings) {
    companion object : KLogging() {
        val MODULE_PACKAGES = arrayOf("jetbrains.youtrack.workflow", "jetbrains.charisma.workflow")

        /** Jersey warns of each sub-resource class whose constructor takes a type parameter; those are made by the resources, not injected. */
        private val jerseyModelWarnings = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.Errors")
    }

    lateinit var context: AnnotationConfigApplicationContext
    private lateinit var server: Server

    /** The port the server listens on (the one chosen when the settings say 0). */
    val port: Int get() = (server.connectors[0] as ServerConnector).localPort

    fun start(): Host {
        registerModel()
        context = createContext()
        Seed.load(settings.dataFile)
        context.getBeansOfType(ServiceLocatorAdapter::class.java).values.forEach { it.onAfterInit() }
        context.getBeansOfType(WorkflowIssueListener::class.java).values.forEach { TransientEntityStoreImpl.instance.addListener(it) }
        startModule()
        server = createServer()
        server.start()
        logger.info { "Serving http://127.0.0.1:$port/api" }
        return this
    }

    fun stop() {
        val state = context.getBean(ApplicationStateHolder::class.java)
        state.set(ApplicationState.SHUTTING_DOWN)
        server.stop()
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.stop() }
        state.set(ApplicationState.STOPPED)
        context.close()
    }

    /**
     * Makes the data model known: every Xd class (so each entity type knows its class), every
     * persistent class of the host, and the resource classes with the entity types they stand for.
     */
    private fun registerModel() {
        for (cls in subclassesOf(XdEntity::class.java)) XdModel.companionOf(cls)
        XdModel.types().forEach { XdModel.registerRequiredLinks(it) }
        for (cls in subclassesOf(BasePersistentClassImpl::class.java)) {
            if (MODULE_PACKAGES.none { cls.name.startsWith(it) }) (cls.getDeclaredConstructor().newInstance() as BasePersistentClassImpl).run()
        }
        subclassesOf(XdDatabaseEntity::class.java)
        XodusDatabase.register(Script::class.java, XdScript.entityType)
        XodusDatabase.register(Workflow::class.java, XdScriptPackage.entityType)
        XodusDatabase.register(WorkflowRuleUsage::class.java, XdScriptUsage.entityType)
        XodusDatabase.register(WorkflowRuleParameter::class.java, XdScriptParameter.entityType)
        XodusDatabase.register(EntityWorkflowRuleParameter::class.java, XdEntityScriptParameter.entityType)
    }

    /** The concrete classes (loaded and initialised) under the root package that extend the type. */
    private fun subclassesOf(type: Class<*>): List<Class<*>> {
        val scanner = ClassPathScanningCandidateComponentProvider(false)
        scanner.addIncludeFilter(AssignableTypeFilter(type))
        return scanner.findCandidateComponents("jetbrains").map { Class.forName(it.beanClassName) }
    }

    private fun createContext(): AnnotationConfigApplicationContext {
        val context = AnnotationConfigApplicationContext()
        ServiceLocator.setApplicationContext(context)
        // Beans of the host's local scope are made when first asked for.
        context.addBeanFactoryPostProcessor(object : BeanDefinitionRegistryPostProcessor {
            override fun postProcessBeanDefinitionRegistry(registry: org.springframework.beans.factory.support.BeanDefinitionRegistry) {}
            override fun postProcessBeanFactory(factory: org.springframework.beans.factory.config.ConfigurableListableBeanFactory) {
                for (name in factory.beanDefinitionNames) {
                    val type = factory.getType(name) ?: continue
                    if (type.isAnnotationPresent(jetbrains.charisma.main.LocalScoped::class.java)) factory.getBeanDefinition(name).isLazyInit = true
                }
            }
        })
        context.scan(*MODULE_PACKAGES)
        XmlBeanDefinitionReader(context).loadBeanDefinitions(
            "classpath:jetbrains/youtrack/workflow/workflow-beans.xml", "classpath:host/host-beans.xml")
        context.refresh()
        return context
    }

    /** The module's start-up: refactorings, shipped workflows, application states, command trees, lifecycle listeners. */
    private fun startModule() {
        val state = context.getBean(ApplicationStateHolder::class.java)
        applyRefactorings()
        state.set(ApplicationState.REFACTORINGS_FINISHED)
        context.getBeansOfType(ScriptsLoader::class.java).values.forEach { loader ->
            TransientEntityStoreImpl.instance.transactional { loader.load() }
        }
        state.set(ApplicationState.STARTED)
        context.getBeansOfType(IPrefixTreeInstaller::class.java).values.forEach { it.install() }
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
    }

    /** Each refactoring once: those of the refactoring lists, and the others declared on their own. */
    fun applyRefactorings() {
        val listed = context.getBeansOfType(RefactoringList::class.java).values.flatMap { it.refactorings }
        val all = context.getBeansOfType(Refactoring::class.java).values.filter { it !in listed } + listed
        for (refactoring in all) {
            TransientEntityStoreImpl.instance.transactional(isNew = true) {
                val app = XdApplicationMetaData.get()
                if (!app.isApplied(refactoring.name)) {
                    refactoring.apply(app.entity)
                    app.markApplied(refactoring.name)
                }
            }
        }
    }

    private fun createServer(): Server {
        jerseyModelWarnings.level = java.util.logging.Level.SEVERE
        val config = ResourceConfig()
            .packages(*MODULE_PACKAGES)
            .packages("host.web", "host.rest")
            .register(JacksonFeature::class.java)
        val handler = ServletContextHandler()
        handler.contextPath = "/"
        handler.addFilter(FilterHolder(RequestFilter()), "/api/*", EnumSet.of(DispatcherType.REQUEST))
        handler.addServlet(ServletHolder(ServletContainer(config)), "/api/*")
        val server = Server()
        val connector = ServerConnector(server)
        connector.host = "127.0.0.1"
        connector.port = settings.port
        server.addConnector(connector)
        server.handler = handler
        return server
    }
}

fun main(args: Array<String>) {
    val host = Host(Settings.parse(args)).start()
    println("Serving http://127.0.0.1:${host.port}/api")
    Runtime.getRuntime().addShutdownHook(Thread {
        host.stop()
        println("Stopped")
    })
}
