/*
 * Deprecated workflow extension functions on XdIssue that let old workflows send HTTP GET, POST,
 * PUT and DELETE requests and get the response back as text. Headers, form fields and URL
 * parameters are staged first through the add* functions into per-thread maps, and the next do*
 * call on the same thread reads and clears them. URL parameters go into the URI, form fields
 * replace the payload of POST and PUT, and headers are set on the request just before it is sent.
 * Each request goes through the shared client that WorkflowHttpClientFactory holds.
 */
package jetbrains.charisma.workflow

import java.net.URI

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.persistent.XdIssue

import mu.KLoggable
import mu.KLogger

import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.StringEntity
import org.apache.http.message.BasicNameValuePair

private val loggable: KLoggable = object : KLoggable {
    override val logger: KLogger = logger("jetbrains.charisma.workflow")
}

/**
 * The bean is looked up on every request, so each call uses whatever client the factory holds at
 * that moment, including one rebuilt after a trust storage change.
 */
private fun getClientFactory() = ServiceLocator.getBean("workflowHttpClientFactory") as WorkflowHttpClientFactory

@ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@ApiJsIgnore
@Deprecated("A method used in old WFs. Do not use in your code.")
fun XdIssue.addHttpHeader(key: String, value: String) {
    // A later call with the same key replaces the earlier value; the value stays staged until the
    // next request on this thread.
    headers.get().put(key, value)
}

@ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@ApiJsIgnore
@Deprecated("A method used in old WFs. Do not use in your code.")
fun XdIssue.addHttpFormField(key: String, value: String) {
    // Only doHttpPost and doHttpPut read these fields.
    formFields.get().put(key, value)
}

@ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@ApiJsIgnore
@Deprecated("A method used in old WFs. Do not use in your code.")
fun XdIssue.addHttpRequestUrlParameter(key: String, value: String) {
    urlParameters.get().put(key, value)
}

@ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@ApiJsIgnore
@Deprecated("A method used in old WFs. Do not use in your code.")
fun XdIssue.doHttpGet(url: String): String {
    return execute(HttpGet(buildUri(url)))
}

@ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@ApiJsIgnore
@Deprecated("A method used in old WFs. Do not use in your code.")
fun XdIssue.doHttpPost(url: String, payload: String): String {
    return executeWithPayload(HttpPost(buildUri(url)), payload)
}

@ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@ApiJsIgnore
@Deprecated("A method used in old WFs. Do not use in your code.")
fun XdIssue.doHttpPut(url: String, payload: String): String {
    return executeWithPayload(HttpPut(buildUri(url)), payload)
}

@ApiMethod(scopes = arrayOf(ApiScope.WORKFLOW))
@ApiJsIgnore
@Deprecated("A method used in old WFs. Do not use in your code.")
fun XdIssue.doHttpDelete(url: String): String {
    return execute(HttpDelete(buildUri(url)))
}

// Per-thread request state filled by the add* functions and consumed by the next request.
private val headers = ThreadLocalMap()
private val formFields = ThreadLocalMap()
private val urlParameters = ThreadLocalMap()

/**
 * If any form fields are staged, the payload is ignored and the body is URL-encoded form data
 * instead, e.g. fields a=1 and b="x y" give the body "a=1&b=x+y"; otherwise the payload is sent as
 * a UTF-8 string.
 */
private fun executeWithPayload(message: HttpEntityEnclosingRequestBase, payload: String): String {
    if (formFields.get().isEmpty())
        message.entity = StringEntity(payload, Charsets.UTF_8)
    else {
        val formdata = formFields.get().map { (k, v) -> BasicNameValuePair(k, v) }
        message.entity = UrlEncodedFormEntity(formdata, Charsets.UTF_8)
        // Cleared after use so the fields do not carry over into the next request on this thread.
        formFields.get().clear()
    }

    return execute(message)
}

private fun buildUri(uri: String): URI {
    val uriBuilder = URIBuilder(uri)
    urlParameters.get().forEach {
        uriBuilder.setParameter(it.key, it.value)
    }
    // Cleared before build(), so the staged parameters are dropped even if building the URI
    // throws.
    urlParameters.get().clear()
    return uriBuilder.build()
}

private fun execute(message: HttpRequestBase): String {
    try {
        loggable.logger.info { "Performing workflow REST request to ${message.uri}" }
        // Headers are applied and cleared before the network call, so they are consumed even when
        // the request fails.
        headers.get().forEach { (n, v) -> message.setHeader(n, v) }
        headers.get().clear()
        val response = getClientFactory().client.execute(message)
        // use() reads the whole body and closes the stream; txt is null when the response has no
        // entity.
        val txt = response.entity?.content?.bufferedReader()?.use { it.readText() }
        val statusStr = response.statusLine?.toString() ?: "<No response received>"
        // E.g. "HTTP/1.1 200 OK" followed by a newline and the body, or the status line alone when
        // there is no body.
        return if (txt == null) statusStr else "$statusStr\n$txt"
    } finally {
        // Runs on success and on exception, so the connection is released either way.
        message.releaseConnection()
    }
}
