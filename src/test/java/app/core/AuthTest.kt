/*
 * Checks under Robolectric how TaggedAdapter behaves for the tag and arguments each test gives it,
 * asserting on bundles, started activities, broadcasts, cached values, returned tasks and thrown
 * errors. The tests share an AppInstance named auth-app with API key api-key, and these values
 * reappear in the expected results. The web sign-in test registers fake browser and custom tab
 * packages and removes them again, so each loop round starts with neither present.
 */
package app.core

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import app.AppInstance
import auth.CodeSettings
import auth.PhoneFactorInfo
import auth.TokenResult
import auth.TotpFactorInfo
import com.google.android.gms.internal.auth.zze
import com.google.android.gms.internal.auth.zzf
import com.google.android.gms.internal.firebase_auth_api.zzacl
import com.google.android.gms.internal.firebase_auth_api.zzafn
import com.google.android.gms.internal.firebase_auth_api.zzaft
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import com.google.firebase.auth.internal.RecaptchaActivity
import handlers.SharedHandler
import logging.TaggedLog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import platform.PlatformOptions
import user.StoredUser
import java.io.IOException

/** The Firebase Auth support code. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val context = RuntimeEnvironment.getApplication()
    private val app = AppInstance.initialize(context, PlatformOptions("api-key"), "auth-app")

    @Test
    fun providerRequestCarriesTheAppAndTheAuth() {
        val auth = FirebaseAuth.getInstance(app).apply {
            tenantId = "tenant"
            customAuthDomain = "auth.example"
        }
        // The provider id and the configured auth are expected to flow into the bundle that
        // request.first holds after copyValues.
        val request = TaggedAdapter("github.com", auth)
        request.copyValues(mapOf("login" to "ada", "allow_signup" to "false"))
        val bundle = request.first as Bundle
        val expected = mapOf(
            "KEY_API_KEY" to "api-key", "KEY_PROVIDER_ID" to "github.com", "KEY_TENANT_ID" to "tenant",
            "KEY_FIREBASE_APP_NAME" to "auth-app", "KEY_CUSTOM_AUTH_DOMAIN" to "auth.example"
        )
        // Each expected key is looked up under the "com.google.firebase.auth." prefix; a missing
        // entry reads as null and fails the map equality, so "KEY_TENANT_ID" must read "tenant".
        assertEquals(expected, expected.mapValues { bundle.getString("com.google.firebase.auth." + it.key) })
        assertNotNull(bundle.getString("com.google.firebase.auth.internal.CLIENT_VERSION"))
        val custom = bundle.getBundle("com.google.firebase.auth.KEY_PROVIDER_CUSTOM_PARAMS")!!
        // Custom parameters stay strings, so "false" is kept as text rather than turned into a
        // boolean.
        assertEquals(listOf("ada", "false"), listOf(custom.getString("login"), custom.getString("allow_signup")))

        val deleted = AppInstance.initialize(context, PlatformOptions("api-key"), "deleted").apply { delete() }
        // Building a request from the auth of a deleted app has to throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TaggedAdapter("github.com", FirebaseAuth.getInstance(deleted)) }
    }

    @Test
    fun verificationMailGoesToTheBackendInTheAuthLanguage() {
        val auth = FirebaseAuth.getInstance(app).apply { languageCode = "fr" }
        val sent = Tasks.forResult("sent")
        var asked: List<Any?>? = null
        // The backend is replaced by a lambda that records its arguments and returns the sent
        // task, so the test can see what the mail call passed on.
        auth.backend = FirebaseAuth.Backend { app, settings, token ->
            asked = listOf(app, settings, token)
            sent
        }
        val settings = CodeSettings()
        val mail = TaggedAdapter(9, settings, StoredUser(app, emptyList<Any>()))
        // then must hand back the backend's own task, and the token string from the TokenResult
        // must reach the backend.
        assertSame(sent, mail.then(Tasks.forResult(TokenResult("token"))))
        assertEquals(listOf(app, settings, "token"), asked)
        // The auth's language code "fr" is expected to be copied into the code settings.
        assertEquals("fr", settings.languageCode)
        // An empty token is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { mail.then(Tasks.forResult(TokenResult(""))) }
    }

    @Test
    fun webSignInOpensTheLinkInATabOrABrowser() {
        val uri = Uri.parse("https://auth.example/sign-in")
        val packages = shadowOf(context.packageManager)
        // Tags 10 and 11 go through the same three stages: no handler, a browser, then a browser
        // with a custom tab service.
        for ((tag, type) in listOf(10 to GenericIdpActivity::class.java, 11 to RecaptchaActivity::class.java)) {
            val activity = Robolectric.buildActivity(type).get()
            val adapter = TaggedAdapter(tag, activity, "app-id")
            adapter.onComplete(Tasks.forResult(uri))
            // With nothing able to view the link, no activity starts; instead a broadcast with
            // zzacl.ACTION is the last one sent.
            assertNull(shadowOf(activity).nextStartedActivity)
            assertEquals(zzacl.ACTION, shadowOf(context).broadcastIntents.last().action)

            val browser = ComponentName("com.example.browser", "Browser")
            packages.addActivityIfNotPresent(browser)
            packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            adapter.onComplete(Tasks.forResult(uri))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(uri, opened.data)
            // Once a browser handles VIEW, the link opens in it with "app-id" as the browser
            // application id extra.
            assertEquals("app-id", opened.getStringExtra("com.android.browser.application_id"))

            val tabs = ComponentName("com.example.browser", "Tabs")
            packages.addServiceIfNotPresent(tabs)
            packages.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
            adapter.onComplete(Tasks.forResult(uri))
            val tab = shadowOf(activity).nextStartedActivity
            assertEquals(uri, tab.data)
            // A custom tabs service makes the link open as a tab, marked by the session extra.
            assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
            packages.removeService(tabs)
            packages.removeActivity(browser)
        }
    }

    @Test
    fun recaptchaSiteKeyIsTakenFromTheConfigPath() {
        // The handler serves only as a holder here: payload collects client tasks by tenant, and
        // app supplies the auth app.
        val handler = SharedHandler().apply {
            payload = HashMap<Any?, Any?>()
            app = this@AuthTest.app
        }
        val adapter = TaggedAdapter(11, "tenant", handler)
        val config = zzafn("projects/p/keys/site-key")
        val client = adapter.then(Tasks.forResult(config)) as Task<RecaptchaTasksClient>
        // The site key is the segment after "keys/" in the config path, here "site-key".
        assertEquals("site-key", client.result!!.siteKey)
        assertSame(config, handler.cached)
        // The fetched config is cached on the handler, and the client task is stored under the
        // tenant key.
        assertSame(client, (handler.payload as Map<*, *>)["tenant"])

        // The helper reads the exception message of the task returned for a given config task.
        fun failure(config: Task<Any?>) = (adapter.then(config) as Task<*>).exception!!.message
        // An upstream failure keeps its own message.
        assertEquals("offline", failure(Tasks.forException(IOException("offline"))))
        // An empty path is reported as no site key for the tenant.
        assertEquals("No Recaptcha Enterprise siteKey configured for tenant/project tenant", failure(Tasks.forResult(zzafn(""))))
        // "keys/site-key" is rejected as an invalid format because it lacks the leading path.
        assertEquals("Invalid siteKey format keys/site-key", failure(Tasks.forResult(zzafn("keys/site-key"))))
    }

    @Test
    fun storedUserIsRestoredFromJson() {
        fun info(provider: String) = JSONObject().put("userId", "u1").put("providerId", provider).toString()
        // The factor id under "factorIdKey" selects the factor type; infos and factors are stored
        // as JSON strings inside the arrays.
        fun factor(id: String, uid: String) = JSONObject().put("factorIdKey", id).put("uid", uid).put("phoneNumber", "+15550100").toString()
        val json = JSONObject()
            .put("cachedTokenState", JSONObject().put("refresh_token", "refresh").toString())
            .put("applicationName", "auth-app").put("anonymous", false).put("version", "3")
            .put("userInfos", JSONArray().put(info("firebase")).put(info("google.com")))
            .put("userMetadata", JSONObject().put("lastSignInTimestamp", 2).put("creationTimestamp", 1))
            .put("userMultiFactorInfo", JSONArray().put(factor("phone", "f1")).put(factor("totp", "f2")))
            .put("passkeyInfo", JSONArray().put(JSONObject().put("name", "laptop").toString()))
        // The log tag "UserStore" lets the test find the parse error in ShadowLog.
        val store = TaggedAdapter(12, null, TaggedLog("UserStore"))
        val user = store.parseUser(json)!!
        assertEquals(2, user.infos.size)
        assertEquals("refresh", user.tokenState!!.refreshToken)
        assertFalse(user.anonymous)
        assertEquals("3", user.version)
        assertEquals(1L, user.metadata!!.creationTimestamp)
        // The factors come back in order as PhoneFactorInfo then TotpFactorInfo.
        val (phone, totp) = user.multiFactorInfo
        assertEquals("+15550100", (phone as PhoneFactorInfo).phoneNumber)
        assertEquals("f2", (totp as TotpFactorInfo).uid)
        assertEquals("laptop", (user.passkeys.single() as zzaft).name)

        // put changes json in place; with no user infos, parseUser gives null.
        assertNull(store.parseUser(json.put("userInfos", JSONArray())))
        assertNull(store.parseUser(JSONObject()))
        // An empty object lacks cachedTokenState, and org.json's "No value for" message is what
        // gets logged.
        assertTrue(ShadowLog.getLogsForTag("UserStore").first().msg.startsWith("No value for cachedTokenState"))
    }

    @Test
    fun tokenServiceCallChecksTheReply() {
        // The stub is attached under zze.DESCRIPTOR, so a lookup by that descriptor finds it
        // in-process and zzd answers with the given reply.
        fun call(reply: Bundle?) = TaggedAdapter(13, "account", Bundle()).callService(Binder().apply {
            attachInterface(object : zzf {
                override fun zzd(account: String?, options: Bundle?) = reply
                override fun asBinder() = this@apply
            }, zze.DESCRIPTOR)
        })
        // A reply with booleanResult true must return without throwing.
        call(Bundle().apply { putBoolean("booleanResult", true) })
        val refused = Bundle().apply { putString("Error", "BadAuthentication") }
        // The reply's "Error" value becomes the AuthServiceException message.
        assertEquals("BadAuthentication", assertThrows(AuthServiceException::class.java) { call(refused) }.message)
        // A null reply must fail with IOException.
        assertThrows(IOException::class.java) { call(null) }
    }
}
