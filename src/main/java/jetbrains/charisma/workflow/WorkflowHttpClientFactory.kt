/*
 * Builds and holds the HttpClient that the workflow REST functions send their requests through.
 * start() creates the client and then subscribes to updates of "TrustStorage" entities, and each
 * update builds a new client so that changes to trusted certificates take effect. stop() only
 * unsubscribes. The timeout comes from a configuration parameter, and the SSL setup falls back to
 * the library default if it cannot be created.
 */
package jetbrains.charisma.workflow

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.ssl.createSSLContext

import mu.KLogging

import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.conn.ssl.DefaultHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.message.BasicHeader

class WorkflowHttpClientFactory : AppLifecycleListener {
    /**
     * Volatile because the async listener replaces the client while request threads read it;
     * reading it before start() throws, since it is lateinit.
     */
    @Volatile
    lateinit var client: HttpClient

    /**
     * Resolved through ServiceLocator on each access rather than stored.
     */
    private val eventsMultiplexerProxy: EventsMultiplexerProxy get() = ServiceLocator.getBean("eventsMultiplexerProxy") as EventsMultiplexerProxy

    override fun start() {
        client = createHttpClient()
        // The client is created before the listener is registered, so an update can only replace
        // an existing client.
        eventsMultiplexerProxy.addListener("TrustStorage", trustStoreListener)
    }

    // Rebuilds the client whenever the trust storage changes.
    private val trustStoreListener =
            object : EntityAdapter<Entity>() {
                override fun updatedAsync(old: Entity, current: Entity) {
                    client = createHttpClient()
                }
            }

    override fun stop() {
        // The current client stays assigned and usable after stop.
        eventsMultiplexerProxy.removeListener("TrustStorage", trustStoreListener)
    }

    private fun createHttpClient(): HttpClient =
            DnqUtils.getTransientStore().transactional {
                val parameterValue = ConfigurationParameter.getParameter(TIMEOUT_PARAMETER)
                // A missing parameter gives 15000; a value like "abc" throws
                // NumberFormatException, logs a warning and also gives 15000; the same millisecond
                // value is used for the connect, pool request and socket timeouts.
                val timeout = try {
                    parameterValue?.toInt() ?: DEFAULT_TIMEOUT
                } catch (ex: NumberFormatException) {
                    logger.warn { "Failed to parse workflow rest client timeout $parameterValue. Falling back to default." }
                    DEFAULT_TIMEOUT
                }
                val timeoutConfig = RequestConfig.custom().
                        setConnectTimeout(timeout).
                        setConnectionRequestTimeout(timeout).
                        setSocketTimeout(timeout).
                        build()

                // Null when the SSL context cannot be created; HttpClientBuilder then builds its
                // own default socket factory.
                val sslSocketFactory =
                        try {
                            SSLConnectionSocketFactory(createSSLContext(), DefaultHostnameVerifier())
                        }
                        catch (ex: Exception) {
                            logger.warn("Can't create SSL socket factory for workflow rest client, falling back to a default one", ex)
                            null
                        }

                return@transactional HttpClientBuilder.create()
                        .setDefaultHeaders(listOf(BasicHeader("User-agent", "YouTrack workflow rest client")))
                        .setSSLSocketFactory(sslSocketFactory)
                        .setDefaultRequestConfig(timeoutConfig)
                        .build()
            }

    companion object : KLogging() {
        val TIMEOUT_PARAMETER = "jetbrains.youtrack.workflow.rest.timeout"
        /**
         * In milliseconds, as RequestConfig expects.
         */
        val DEFAULT_TIMEOUT = 15000
    }
}
