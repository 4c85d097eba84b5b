// Stand-in for the host's SSL support: an SSL context trusting the JVM's trust store (or the one
// named by javax.net.ssl.trustStore); see README, "Stand-ins".
package jetbrains.youtrack.core.ssl

import java.io.FileInputStream
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

fun createSSLContext(): SSLContext {
    val trustStoreFile = System.getProperty("javax.net.ssl.trustStore")
    val trustStore: KeyStore? = trustStoreFile?.let { file ->
        KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType") ?: KeyStore.getDefaultType()).apply {
            FileInputStream(file).use { load(it, System.getProperty("javax.net.ssl.trustStorePassword")?.toCharArray()) }
        }
    }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(trustStore)
    return SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
}
