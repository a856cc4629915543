/*
 * Drives HttpEventLogger with a JSON configuration against a loopback server and checks the
 * requests it sends. The server flattens each request into one line of method, URI, X-Issue,
 * Content-Type, User-Agent and body, which the assertions then split apart. A fixed consent object
 * accepts only the analytics key, so requests and attributes tied to other keys are dropped or
 * blanked, and the bound parameter ConsentBound resolves to its with-consent value. The same
 * logger also backs UrlAnalyticsDecorator, which fills URL placeholders from the logger's context.
 */
package fi.selbenix.common.analytics.http

import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import fi.selbenix.common.LoopbackServer
import fi.selbenix.common.LoopbackServer.Companion.awaitOnMainLooper
import fi.selbenix.common.LoopbackServer.Companion.respond
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.UrlAnalyticsDecorator
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class HttpEventLoggerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Requests go out through this queue; tearDown cancels whatever is still pending.
     */
    private val queue = URLDownloadQueue("analytics", app)
    private val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = LoopbackServer { exchange ->
        received += "${exchange.requestMethod} ${exchange.requestURI} " +
            "${exchange.requestHeaders.getFirst("X-Issue")} ${exchange.requestHeaders.getFirst("Content-Type")} " +
            "${exchange.requestHeaders.getFirst("User-Agent")} ${String(exchange.requestBody.readBytes())}"
        // 204 is sent with no body, since respond passes -1 for an empty body.
        exchange.respond(204)
    }

    /** Analytics consent is given, ads and personal data are not. */
    private val consent = object : PrivacyPolicyConsentInterface {
        override val usString = "1---"
        override val iabString = "IAB"
        override val analyticsPrivacyPolicyConsentString = "analytics"
        override val acceptedKeys = listOf("analytics")
        // Only keys in acceptedKeys pass, so the ads and personal keys are refused.
        override fun hasPrivacyConsentForKey(key: String) = key in acceptedKeys
        override fun addListener(listener: PrivacyPolicyConsentListener) {}
    }

    /**
     * Opened issue maps to two requests. The second needs the ads key and is dropped, which leaves
     * only the collect POST. UserId is marked personal, and because that key is refused it is
     * filled with an empty string.
     */
    private val config = """{
      "events": {
        "Opened issue": [
          {"url": "${server.baseUrl}/collect?issue={{IssueId}}&c={{ConsentBound}}", "method": "POST", "output_mode": "json",
           "headers": {"X-Issue": "{{IssueId}}"},
           "body_json": "{\"issue\": \"{{IssueId}}\", \"title\": \"{{Title}}\", \"user\": \"{{UserId}}\", \"platform\": \"{{Platform}}\"}"},
          {"url": "${server.baseUrl}/ads", "method": "GET", "output_mode": "text", "required_privacy_policy_consent_key": "ads"}
        ],
        "Closed issue": [
          {"url": "${server.baseUrl}/closed", "method": "POST", "output_mode": "form", "body_parameters": {"issue": "{{IssueId}}"}}
        ]
      },
      "bound_parameters": [{"name": "ConsentBound", "consent_key": "analytics", "value": "yes", "value_without_consent": "no"}],
      "consent_attributes": {"personal": ["UserId"]}
    }"""

    /**
     * Gson needs the BoundParameter adapter to read bound_parameters, and onCreate must run before
     * any event is logged. app-set-id reappears as the set identifier, and agent/1 as the
     * User-Agent.
     */
    private val logger = HttpEventLogger(
        GsonBuilder().registerTypeAdapter(BoundParameter::class.java, BoundParameterParser()).create()
            .fromJson(config, HttpAnalyticsConfiguration::class.java),
        "app-set-id", queue, "agent/1", { consent }, null
    ).apply { onCreate(app) }

    @After
    fun tearDown() {
        queue.cancelAllDownloads()
        server.stop()
    }

    @Test
    fun sendsTheConfiguredRequestsOfAnEventAndDropsWhatLacksConsent() {
        logger.onEvent(Event.create("Opened issue").withAttribute("IssueId", "42").withAttribute("Title", "Say \"hi\"")
            .withAttribute("UserId", "u-1"))
        logger.onEvent(Event.create("Closed issue").withAttribute("IssueId", "42"))
        awaitOnMainLooper { received.size >= 2 }
        // Keeps the looper running for about 200 ms more, so that a request which should have been
        // dropped would still arrive before the count is checked.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

        val opened = received.single { it.startsWith("POST /collect") }
        // The part of the line before the JSON body: the URI with its placeholders filled, then
        // the X-Issue header, the content type and the user agent.
        assertEquals("POST /collect?issue=42&c=yes 42 application/json agent/1", opened.substringBefore(" {"))
        // The JSON body stays valid with the quote in the title; the personal attribute is empty.
        val body = JsonParser.parseString("{" + opened.substringAfter(" {")).asJsonObject
        assertEquals("Say \"hi\"", body["title"].asString)
        assertEquals("", body["user"].asString)
        assertEquals("Android", body["platform"].asString)
        // Closed issue sets no X-Issue header, so that field reads null, and form output encodes
        // body_parameters as issue=42.
        assertEquals("POST /closed null application/x-www-form-urlencoded agent/1 issue=42", received.single { "/closed" in it })
        assertEquals(2, received.size)
    }

    @Test
    fun urlAnalyticsDecoratorFillsUrlPlaceholdersFromTheLoggersContext() {
        // Double-underscore placeholders are replaced from the logger's values: BundleID by the
        // package name, ConsentBound by yes because analytics consent is given, and
        // AppSetIdentifier by the set identifier. keep=1 is left untouched.
        val decorated = UrlAnalyticsDecorator(logger)
            .decorateUrl("https://example.com/p?bundle=__BundleID__&keep=1&c=__ConsentBound__&set=__AppSetIdentifier__")

        assertEquals("https://example.com/p?bundle=${app.packageName}&keep=1&c=yes&set=app-set-id", decorated)
    }
}
