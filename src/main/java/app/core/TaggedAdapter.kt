/*
 * Acts as one callback object for several unrelated listener interfaces, choosing behaviour from
 * the integer tag and two untyped slots, first and second, whose meaning depends on which
 * constructor filled them. A constructor fixes the tag and the slots, and callers must then use
 * only the methods that match that tag. Most methods cast first and second to the types they
 * expect, so a mismatch throws ClassCastException. loadBackend, snapshot and withProperty fill
 * second lazily and reuse it afterwards, so their first call shapes later results. dump, parseUser
 * and onMethodCall ignore tag and rely only on what was stored in the slots.
 */
package app.core

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodec
import android.net.Uri
import android.os.BaseBundle
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.view.Surface

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStore

import app.AppInstance
import auth.CodeSettings
import auth.PhoneFactorInfo
import auth.TokenResult
import auth.TotpFactorInfo
import callback.MessageListener
import clock.TimeSource
import components.DiscoveryConfig
import concurrent.Completion
import concurrent.TrackedFuture
import compat.ContextHelper
import di.ContextProvider
import di.InstanceProvider
import dual.DualProcessorBridge
import encoders.FieldSpec
import events.EventStamp
import flags.IntFlags
import format.TargetNames
import futures.ResultCallback
import gmsauth.AuthLog
import gmsauth.BinderCall
import handlers.SharedHandler
import inject.LazyProvider
import loader.LoaderEntry
import loader.LoaderStore
import log.CameraLog
import logging.TaggedLog
import media.ContextSource
import media.Source
import media.SourceFactory
import model.ModelProvider
import network.NetworkSourceFactory
import plugin.Call
import plugin.CallHandler
import plugin.CallResult
import processing.OutputConfig
import processing.OutputHandle
import processing.ProcessorBridge
import provide.ValueSource
import registrar.RegistrarProvider
import scheduling.Settings
import scheduling.StoreHandle
import scheduling.WorkScheduler
import share.ResultTracker
import state.RequestState
import support.PendingResult
import support.TabIntentBuilder
import tasks.TaggedAction
import text.Strings
import timing.TaggedClock
import transport.ContextFactory
import user.AuthFailure
import user.StoredUser
import user.UserInfoEntry
import user.UserTimestamps
import util.Checks
import util.Receiver

import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.auth.zze
import com.google.android.gms.internal.firebase_auth_api.zzac
import com.google.android.gms.internal.firebase_auth_api.zzacl
import com.google.android.gms.internal.firebase_auth_api.zzact
import com.google.android.gms.internal.firebase_auth_api.zzafm
import com.google.android.gms.internal.firebase_auth_api.zzafn
import com.google.android.gms.internal.firebase_auth_api.zzaft
import com.google.android.gms.internal.firebase_auth_api.zzah
import com.google.android.gms.internal.firebase_auth_api.zzxy
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.Recaptcha
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import com.google.firebase.auth.internal.RecaptchaActivity

import dev.fluttercommunity.plus.share.SharePlusPendingIntent

import java.io.IOException
import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.concurrent.CancellationException

import org.json.JSONException
import org.json.JSONObject

/**
 * Multi-purpose adapter; the behaviour of each callback is selected by [tag].
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class TaggedAdapter(@JvmField var tag: Int) :
    ResultCallback<Any?>,
    InstanceProvider<Any>,
    Continuation<Any?, Any?>,
    OnCompleteListener<Any?>,
    SourceFactory,
    CallHandler,
    BinderCall<Any?>
{
    /**
     * Primary slot whose type depends on tag: for example a Context for tags 18 and 29, a
     * Completion for the default success and failure paths, a GenericIdpActivity or
     * RecaptchaActivity for onComplete, or the HashMap that snapshot copies for tag 19.
     */
    @JvmField
    var first: Any? = null

    /**
     * Secondary slot. Besides constructor values, loadBackend and snapshot cache their map here on
     * their first run, and withProperty creates a HashMap here. Those methods treat a non-null
     * second as already initialised.
     */
    @JvmField
    var second: Any? = null

    /**
     * Generic form for callers that supply both slots directly. Nothing is checked, so the tag
     * must match the types later cast from first and second.
     */
    constructor(tag: Int, first: Any?, second: Any?) : this(tag) {
        this.first = first
        this.second = second
    }

    /**
     * Fills only first and leaves second null, which is the state loadBackend and snapshot expect
     * before they build their cached maps.
     */
    constructor(first: Any?, tag: Int) : this(tag) {
        this.first = first
    }

    /**
     * The parameter order is second, then first. Each value is stored by its name, so callers must
     * pass them in that order for them to land in the right slots.
     */
    constructor(second: Any?, first: Any?, tag: Int, swapped: Boolean) : this(tag) {
        this.first = first
        this.second = second
    }

    /**
     * Tag 20 pairs the share handler with the result tracker that onMethodCall reads on every
     * call.
     */
    constructor(share: SharedHandler, manager: ResultTracker) : this(20) {
        first = share
        second = manager
    }

    /**
     * Tag 8 builds the sign-in extras Bundle in first. An initially empty custom-parameters Bundle
     * is kept in second, so copyValues can add entries to it later.
     */
    constructor(providerId: String?, auth: FirebaseAuth) : this(8) {
        val bundle = Bundle()
        first = bundle
        val customParams = Bundle()
        second = customParams
        val app = auth.app
        // ensureAlive is called before each read from app: here before options, and again before
        // name.
        app.ensureAlive()
        bundle.putString("com.google.firebase.auth.KEY_API_KEY", app.options.apiKey)
        bundle.putString("com.google.firebase.auth.KEY_PROVIDER_ID", providerId)
        bundle.putBundle("com.google.firebase.auth.KEY_PROVIDER_CUSTOM_PARAMS", customParams)
        bundle.putString("com.google.firebase.auth.internal.CLIENT_VERSION", zzact.zza().zzb())
        // The tenant id is read while holding auth.tenantLock, so the read is ordered with other
        // code synchronising on that lock. A null tenant is stored as a null string extra.
        val tenantId = synchronized(auth.tenantLock) {
            auth.tenantId
        }
        bundle.putString("com.google.firebase.auth.KEY_TENANT_ID", tenantId)
        app.ensureAlive()
        bundle.putString("com.google.firebase.auth.KEY_FIREBASE_APP_NAME", app.name)
        bundle.putString("com.google.firebase.auth.KEY_CUSTOM_AUTH_DOMAIN", auth.customAuthDomain)
    }

    constructor(owner: LifecycleOwner, store: ViewModelStore) : this(2) {
        first = owner
        second = ModelProvider(store, LoaderStore.FACTORY).obtain(LoaderStore::class.java) as LoaderStore
    }

    constructor(context: Context, tag: Int) : this(tag) {
        // Only tag 29 keeps the given context unchanged. Every other tag is rewritten to 18, so
        // passing for example tag 5 yields an object that behaves as a tag 18 source factory.
        when (tag) {
            29 -> first = context
            else -> {
                // Same setup as the (Context, NetworkSourceFactory) constructor.
                this.tag = 18
                // The application context is kept rather than the given one, matching the tag 18
                // constructor.
                first = context.applicationContext
                second = NetworkSourceFactory(1)
            }
        }
    }

    /**
     * Tag 19 starts with an empty mutable HashMap in first, which snapshot later copies.
     */
    constructor() : this(19) {
        first = HashMap<Any?, Any?>()
    }

    /**
     * Tag 18 feeds createSource. Only the application context of the given context is kept.
     */
    constructor(context: Context, factory: NetworkSourceFactory) : this(18) {
        first = context.applicationContext
        second = factory
    }

    /**
     * Tag 26 keeps the flags in first and builds a SparseArray of event stamps in second, one per
     * flag index, in the order flagAt returns them.
     */
    constructor(flags: IntFlags, events: SparseArray<*>) : this(26) {
        first = flags
        val flagArray = flags.flags
        val stamps = SparseArray<EventStamp>(flagArray.size())
        for (i in 0 until flagArray.size()) {
            val flag = flags.flagAt(i)
            // Each flag must have an entry in events. A missing one yields null, and the non-null
            // cast to EventStamp then throws.
            val stamp = events.get(flag) as EventStamp
            stamps.append(flag, stamp)
        }
        second = stamps
    }

    /**
     * Tag 21 pairs the crypto info with a Pattern of zero encrypt blocks and zero skip blocks.
     */
    constructor(cryptoInfo: MediaCodec.CryptoInfo) : this(21) {
        first = cryptoInfo
        second = MediaCodec.CryptoInfo.Pattern(0, 0)
    }

    /**
     * Wraps a fresh source from the NetworkSourceFactory in second, together with the context in
     * first. It needs the tag 18 state.
     */
    override fun createSource(): Source {
        return ContextSource(first as Context?, (second as NetworkSourceFactory).createSource())
    }

    /**
     * Copies every map entry into the Bundle in second as strings, so keys and values must be
     * String or null or the casts throw. A repeated key overwrites the earlier value. On a tag 8
     * instance, this Bundle is the one registered under the custom params key.
     */
    fun copyValues(map: Map<*, *>) {
        for ((key, value) in map) {
            (second as Bundle).putString(key as String?, value as String?)
        }
    }

    /**
     * Builds a FieldSpec from a name in first and the optional properties HashMap in second that
     * withProperty fills. The map is copied before being wrapped, so later withProperty calls do
     * not change a spec already built.
     */
    fun buildRequest(): FieldSpec {
        val name = first as String?
        val properties = second as HashMap<*, *>?
        return if (properties == null)
            // With no properties recorded, the spec gets the shared empty map.
            FieldSpec(name, Collections.EMPTY_MAP)
        else
            FieldSpec(name, Collections.unmodifiableMap(HashMap<Any?, Any?>(properties)))
    }

    /**
     * Drops both slot references, so the adapter no longer holds the objects they pointed to.
     */
    fun clear() {
        first = null
        second = null
    }

    @Throws(AuthServiceException::class, RemoteException::class, IOException::class)
    override fun callService(binder: IBinder): Any? {
        // Runs the remote call with the string in first and the Bundle in second. A null reply
        // Bundle is logged and turned into IOException. A reply whose booleanResult is false
        // throws AuthServiceException carrying its Error string. Success returns null.
        zze.zzb(binder).zzd(first as String?, second as Bundle?)?.also {
            val error = it.getString("Error")
            if (!it.getBoolean("booleanResult")) {
                throw AuthServiceException(error)
            }
        } ?: run {
            AuthLog.logger.warn("Service call returned null.")
            throw IOException("Service unavailable.")
        }
        return null
    }

    /**
     * Reads flag bit i from the IntFlags in first, as stored by the tag 26 constructor.
     */
    operator fun get(i: Int): Boolean {
        return (first as IntFlags).flags.get(i)
    }

    /**
     * Lists component registrar class names declared as metadata on the service named by the
     * DiscoveryConfig in second, and wraps each one in a RegistrarProvider.
     */
    fun discoverRegistrars(): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        val config = second as DiscoveryConfig
        val context = first as Context
        val serviceClass = config.serviceClass
        var bundle: BaseBundle? = null
        // A missing PackageManager, missing service info or unknown component leaves bundle null.
        // Each case is logged, and the result is an empty list rather than an exception.
        try {
            val packageManager = context.packageManager
            if (packageManager == null) {
                Log.w("ComponentDiscovery", "Context has no PackageManager.")
            } else {
                val serviceInfo = packageManager.getServiceInfo(ComponentName(context, serviceClass), PackageManager.GET_META_DATA)
                if (serviceInfo == null) {
                    Log.w("ComponentDiscovery", "$serviceClass has no service info.")
                } else {
                    bundle = serviceInfo.metaData
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w("ComponentDiscovery", "Application info not found.")
        }
        val names: List<*>
        if (bundle == null) {
            Log.w(
                "ComponentDiscovery",
                "Could not retrieve metadata, returning empty list of registrars."
            )
            names = Collections.EMPTY_LIST
        } else {
            val found = ArrayList<String>()
            names = found
            for (key in bundle.keySet()) {
                // A key counts only if its value equals the registrar marker and it begins with
                // the 31-character prefix. For example, key
                // com.google.firebase.components:a.b.MyRegistrar gives a.b.MyRegistrar.
                if ("com.google.firebase.components.ComponentRegistrar" == bundle.get(key) &&
                    key.startsWith("com.google.firebase.components:")
                ) {
                    found.add(key.substring(31))
                }
            }
        }
        for (name in names) {
            list.add(RegistrarProvider(name as String, 0))
        }
        return list
    }

    override fun get(): Any {
        // Tag 5 builds a ContextFactory from the context provider in first and the ModelProvider
        // fetched through the lazy provider in second. Any other tag builds a WorkScheduler.
        when (tag) {
            5 -> {
                val context = (first as ContextProvider).context
                val provider = (second as LazyProvider<*>).get() as ModelProvider
                return ContextFactory(context, provider)
            }
            else -> {
                // The clock and time source are fresh instances chosen by fixed tags. The store
                // comes from the ValueSource in first, while the settings ValueSource in second is
                // passed along without being read here.
                val clock = TaggedClock(5)
                val timeSource = TimeSource(4)
                val store = (first as ValueSource<*>).get()
                val settingsSource = second as ValueSource<*>
                return WorkScheduler(clock, timeSource, Settings.DEFAULT, store as StoreHandle, settingsSource)
            }
        }
    }

    /**
     * Writes a diagnostic listing of every loader in the LoaderStore from the tag 2 constructor,
     * indenting nested lines from prefix. With no loaders nothing is written, not even the header.
     */
    fun dump(prefix: String, writer: PrintWriter) {
        val store = second as LoaderStore
        if (store.loaders.size > 0) {
            writer.print(prefix)
            writer.println("Loaders:")
            val innerPrefix = "$prefix    "
            var i = 0
            // The loop ends through return once i reaches the size, re-reading store.loaders on
            // each pass.
            while (true) {
                val loaders = store.loaders
                if (i >= loaders.size) {
                    return
                }
                // Keys and values are read at the same index i, so each printed key belongs to its
                // entry.
                val entry = loaders.values[i] as LoaderEntry
                writer.print(prefix)
                writer.print("  #")
                writer.print(store.loaders.keys[i])
                writer.print(": ")
                writer.println(entry.toString())
                writer.print(innerPrefix)
                writer.print("mId=")
                writer.print(0)
                writer.print(" mArgs=")
                writer.println(null as Any?)
                writer.print(innerPrefix)
                writer.print("mLoader=")
                writer.println(entry.loader)
                val loader = entry.loader
                val loaderPrefix = "$innerPrefix  "
                writer.print(loaderPrefix)
                writer.print("mId=")
                writer.print(0)
                writer.print(" mListener=")
                writer.println(loader.listener)
                // Started and changed state is printed only when either flag is set, and abandoned
                // and reset below likewise, which keeps idle loaders to fewer lines.
                if (loader.started || loader.contentChanged) {
                    writer.print(loaderPrefix)
                    writer.print("mStarted=")
                    writer.print(loader.started)
                    writer.print(" mContentChanged=")
                    writer.print(loader.contentChanged)
                    writer.print(" mProcessingChange=")
                    writer.println(false)
                }
                if (loader.abandoned || loader.reset) {
                    writer.print(loaderPrefix)
                    writer.print("mAbandoned=")
                    writer.print(loader.abandoned)
                    writer.print(" mReset=")
                    writer.println(loader.reset)
                }
                // Task lines appear only for loaders that have a running or cancelling task.
                if (loader.task != null) {
                    writer.print(loaderPrefix)
                    writer.print("mTask=")
                    writer.print(loader.task)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (loader.cancellingTask != null) {
                    writer.print(loaderPrefix)
                    writer.print("mCancellingTask=")
                    writer.print(loader.cancellingTask)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (entry.callbacks != null) {
                    writer.print(innerPrefix)
                    writer.print("mCallbacks=")
                    writer.println(entry.callbacks)
                    val callbacks = entry.callbacks
                    val callbackPrefix = "$innerPrefix  "
                    writer.print(callbackPrefix)
                    writer.print("mDeliveredData=")
                    writer.println(callbacks.deliveredData)
                }
                writer.print(innerPrefix)
                writer.print("mData=")
                // Data is shown by its class simple name plus the identity hash of its class, not
                // by toString, for example String{1b2c3d}. Null data prints as null.
                val data = entry.currentValue()
                val builder = StringBuilder(64)
                if (data == null) {
                    builder.append("null")
                } else {
                    val dataClass = data.javaClass
                    builder.append(dataClass.simpleName)
                    builder.append("{")
                    builder.append(Integer.toHexString(System.identityHashCode(dataClass)))
                    builder.append("}")
                }
                writer.println(builder.toString())
                writer.print(innerPrefix)
                writer.print("mStarted=")
                // An entry counts as started when its activeCount is positive.
                writer.println(entry.activeCount > 0)
                i++
            }
        }
    }

    /**
     * Finds the CctBackendFactory registered for a transport name and creates it through its
     * no-argument constructor. Returns null when the name is unknown or the class cannot be
     * created.
     */
    fun loadBackend(name: String?): CctBackendFactory? {
        // The name-to-class map is built once from service metadata and cached in second. Later
        // calls reuse it, including an empty map cached after a failed metadata lookup.
        if (second == null) {
            val context = first as Context
            var bundle: BaseBundle? = null
            try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                } else {
                    val serviceInfo = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
            }
            val backends: Map<*, *>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.EMPTY_MAP
            } else {
                val found = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    // Only String values under keys starting with backend: are used, and the class
                    // name is the key after those 8 characters. For example, backend:a.b.Factory
                    // with value x, ,y maps x and y to a.b.Factory and skips the blank part.
                    if (value is String && key.startsWith("backend:")) {
                        // Each backend entry lists comma separated transport names.
                        for (part in value.split(",")) {
                            val trimmed = part.trim { it <= ' ' }
                            if (trimmed.isNotEmpty()) {
                                // A transport name listed under several backend keys keeps
                                // whichever key is visited last.
                                found[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                backends = found
            }
            second = backends
        }
        // An unknown or null name returns null without any reflection.
        val className = (second as Map<*, *>)[name] as String? ?: return null
        try {
            // The class must be a CctBackendFactory subclass, or asSubclass throws
            // ClassCastException, which none of the catches below handle.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            // Each reflection failure is logged with its cause and falls through to the null
            // return.
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * Synchronized so concurrent first calls build only one copy. Afterwards the same unmodifiable
     * copy of the tag 19 map in first is returned, and later changes to that map are not
     * reflected.
     */
    @Synchronized
    fun snapshot(): Map<*, *> {
        if (second == null) {
            second = Collections.unmodifiableMap(HashMap<Any?, Any?>(first as HashMap<*, *>))
        }
        return second as Map<*, *>
    }

    /**
     * Marks the RequestState in first inactive and drops its payload before passing message to the
     * MessageListener in second, so the listener sees the cleared state.
     */
    fun abort(message: String?) {
        val state = first as RequestState
        state.active = false
        state.payload = null
        (second as MessageListener).onMessage(message)
    }

    /**
     * Records the annotation keyed by its annotation class in a lazily created HashMap in second.
     * A second annotation of the same type replaces the first, and buildRequest later reads this
     * map.
     */
    fun withProperty(annotation: Annotation) {
        if (second == null) {
            second = HashMap<Any?, Any?>()
        }
        (second as HashMap<Any?, Any?>).put(annotation.annotationClass.java, annotation)
    }

    /**
     * Rebuilds a StoredUser from its JSON form. Returns null when userInfos is empty, and logs and
     * returns null on any of the caught parse errors.
     */
    fun parseUser(json: JSONObject): StoredUser? {
        // Each catch yields the exception as the value of error, so only failing paths reach the
        // log call after the try.
        val error: Exception = try {
            // These getString and getBoolean calls throw JSONException when a key is missing,
            // which ends in the logged null result.
            val tokenState = json.getString("cachedTokenState")
            val appName = json.getString("applicationName")
            val anonymous = json.getBoolean("anonymous")
            var version = "2"
            val storedVersion = json.getString("version")
            if (storedVersion != null) {
                version = storedVersion
            }
            val userInfos = json.getJSONArray("userInfos")
            val length = userInfos.length()
            // A user with no provider entries is treated as absent rather than as an error,
            // returning null without logging.
            if (length == 0) {
                return null
            }
            val infos = ArrayList<Any?>(length)
            for (i in 0 until length) {
                infos.add(UserInfoEntry.fromJson(userInfos.getString(i)))
            }
            val app = AppInstance.forName(appName)
            val user = StoredUser(app, infos)
            // Token state is parsed only when non-empty. An empty one leaves the user's token
            // state unset.
            if (!TextUtils.isEmpty(tokenState)) {
                val state = zzafm.zzb(tokenState)
                Preconditions.checkNotNull(state)
                user.tokenState = state
            }
            // anonymous is only ever written as false here. When the JSON says true, the
            // StoredUser keeps whatever its constructor set.
            if (!anonymous) {
                user.anonymous = false
            }
            user.version = version
            // Optional sections are applied only when present, and a metadata parse that returns
            // null leaves the user's metadata untouched.
            if (json.has("userMetadata")) {
                val metadata = UserTimestamps.fromJson(json.getJSONObject("userMetadata"))
                if (metadata != null) {
                    user.metadata = metadata
                }
            }
            if (json.has("userMultiFactorInfo")) {
                val factors = json.getJSONArray("userMultiFactorInfo")
                if (factors != null) {
                    val factorList = ArrayList<Any?>()
                    for (i in 0 until factors.length()) {
                        val entry = JSONObject(factors.getString(i))
                        val factorId = entry.optString("factorIdKey")
                        // Unknown factor ids add null, so the list keeps one slot per JSON entry.
                        // For example, entries phone then email give a PhoneFactorInfo followed by
                        // null.
                        factorList.add(
                            if ("phone" == factorId) PhoneFactorInfo.fromJson(entry)
                            else if (factorId == "totp") TotpFactorInfo.fromJson(entry)
                            else null
                        )
                    }
                    user.setMultiFactorInfo(factorList)
                }
            }
            // Passkeys are read last, and both return paths hand back the same user.
            if (json.has("passkeyInfo")) {
                val passkeys = json.getJSONArray("passkeyInfo")
                if (passkeys != null) {
                    val passkeyList = ArrayList<Any?>()
                    for (i in 0 until passkeys.length()) {
                        passkeyList.add(zzaft.zza(JSONObject(passkeys.getString(i))))
                    }
                    user.passkeys = passkeyList
                    return user
                }
            }
            return user
        } catch (e: JSONException) {
            e
        } catch (e: ArrayIndexOutOfBoundsException) {
            e
        } catch (e: IllegalArgumentException) {
            e
        } catch (e: zzxy) {
            e
        }
        // Logged with the tag of the TaggedLog in second, so parseUser needs that slot set.
        Log.wtf((second as TaggedLog).tag, error)
        return null
    }

    override fun onComplete(task: Task<Any?>) {
        // Opens the Uri produced by task. Tag 10 serves GenericIdpActivity and any other tag
        // serves RecaptchaActivity, with the app id in second.
        when (tag) {
            10 -> {
                val activity = first as GenericIdpActivity
                val appId = second as String?
                val viewIntent = Intent("android.intent.action.VIEW")
                val packageManager = activity.packageManager
                // With no handler for a plain VIEW intent, the Uri is not opened, and zzacl.zzb is
                // called with the activity and app id instead.
                if (packageManager.resolveActivity(viewIntent, 0) == null) {
                    Log.e(
                        "GenericIdpActivity",
                        "Device cannot resolve intent for: android.intent.action.VIEW"
                    )
                    zzacl.zzb(activity, appId)
                } else {
                    // A package offering the custom tabs service selects a custom tab. Otherwise a
                    // browser VIEW intent is used.
                    val queryIntentServices = packageManager.queryIntentServices(
                        Intent("android.support.customtabs.action.CustomTabsService"), 0
                    )
                    if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
                        // A custom tabs service is available, so open the link in a custom tab.
                        val tabs = TabIntentBuilder(1).build()
                        Log.i(
                            "GenericIdpActivity",
                            "Opening IDP Sign In link in a custom chrome tab."
                        )
                        // Reading task.result throws if the task failed, so this branch relies on
                        // a successful task.
                        val uri = task.result as Uri?
                        val tabIntent = tabs.intent
                        tabIntent.setData(uri)
                        ContextHelper.startActivity(
                            activity,
                            tabIntent, tabs.startAnimationBundle
                        )
                    } else {
                        // The browser intent carries the app id extra and runs in a new task
                        // without staying in history.
                        val intent = Intent("android.intent.action.VIEW", task.result as Uri?)
                        intent.putExtra("com.android.browser.application_id", appId)
                        Log.i(
                            "GenericIdpActivity",
                            "Opening IDP Sign In link in a browser window."
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                    }
                }
            }
            else -> {
                val activity = first as RecaptchaActivity
                val appId = second as String?
                val viewIntent = Intent("android.intent.action.VIEW")
                val packageManager = activity.packageManager
                if (packageManager.resolveActivity(viewIntent, 0) == null) {
                    Log.e(
                        "RecaptchaActivity",
                        "Device cannot resolve intent for: android.intent.action.VIEW"
                    )
                    zzacl.zzb(activity, appId)
                } else {
                    val queryIntentServices = packageManager.queryIntentServices(
                        Intent("android.support.customtabs.action.CustomTabsService"), 0
                    )
                    // Makes the same choice as tag 10 with the test inverted. Unlike tag 10, the
                    // custom tab intent here also gets NO_HISTORY and NEW_TASK.
                    if (queryIntentServices == null || queryIntentServices.isEmpty()) {
                        val intent = Intent("android.intent.action.VIEW", task.result as Uri?)
                        intent.putExtra("com.android.browser.application_id", appId)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                    } else {
                        val tabs = TabIntentBuilder(1).build()
                        val tabIntent = tabs.intent
                        tabIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        tabIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        tabIntent.setData(task.result as Uri?)
                        ContextHelper.startActivity(
                            activity, tabIntent,
                            tabs.startAnimationBundle
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles share plugin calls. Arguments must be a Map, the new result replaces any pending one
     * in the tracker, and the call method picks between text, uri and file sharing.
     */
    override fun onMethodCall(call: Call, result: CallResult) {
        val share = first as SharedHandler
        val tracker = second as ResultTracker
        if (call.arguments !is Map<*, *>) {
            throw IllegalArgumentException("Map arguments expected")
        }
        val idle = tracker.idle
        // compareAndSet from true to false claims an idle tracker, and a busy one takes the else
        // branch. Both branches clear the shared pending result string before storing the new
        // callback.
        if (idle.compareAndSet(true, false)) {
            SharePlusPendingIntent.result = ""
            idle.set(false)
            tracker.callback = result as PendingResult
        } else {
            // A still pending callback is told that sharing is unavailable before it is replaced.
            tracker.callback?.success("dev.fluttercommunity.plus/share/unavailable")
            SharePlusPendingIntent.result = ""
            idle.set(false)
            tracker.callback = result as PendingResult
        }

        // Known methods return early after starting the share, leaving the callback pending in the
        // tracker. Unknown methods fall through to notImplemented.
        try {
            when (call.method) {
                "share" -> {
                    val text: Any? = call.argument("text")
                    val subject: Any? = call.argument("subject")
                    // text is cast to a non-null String, so a missing text argument throws and
                    // reaches the catch below.
                    share.shareText(text as String, subject as String?)
                    return
                }

                "shareUri" -> {
                    val uri: Any? = call.argument("uri")
                    // A uri is shared through the same text path, with no subject.
                    share.shareText(uri as String, null)
                    return
                }

                "shareFiles" -> {
                    val paths: Any? = call.argument("paths")
                    val mimeTypes: Any? = call.argument("mimeTypes")
                    val text: Any? = call.argument("text")
                    val subject: Any? = call.argument("subject")
                    // paths must be present, because the !! throws on a missing list and the catch
                    // reports it as a share error.
                    share.shareFiles(
                        paths!! as List<String>,
                        mimeTypes as List<String>?,
                        text as String?,
                        subject as String?
                    )
                    return
                }
            }
            (result as PendingResult).notImplemented()
        } catch (e: Throwable) {
            // On any failure, the tracker is returned to idle and its callback cleared before the
            // error is reported. The next call is therefore not treated as replacing a pending
            // one.
            idle.set(true)
            tracker.callback = null
            (result as PendingResult).error(e, "Share failed", e.message)
        }
    }

    override fun onSuccess(value: Any?) {
        // Tag 0 completes the Completion with null and checks that set accepted it. Tag 1 reports
        // SurfaceResult code 0 with the surface in second. Any other tag without its own branch
        // completes first with the SessionResult in second. Only tags 16 and 17 use value.
        when (tag) {
            0 -> {
                Checks.state(null, (first as Completion<Any?>).set(null))
            }
            1 -> {
                val receiver = first as Receiver<SurfaceResult>
                val surface = second as Surface?
                receiver.accept(SurfaceResult(0, surface))
            }
            16 -> {
                val output = value as OutputHandle
                val bridge = (second as ModelProvider).value as ProcessorBridge
                // A bridge that is already released closes the output immediately instead of
                // submitting work.
                if (bridge.released.get()) {
                    output.close()
                } else {
                    // Tag 16 reaches the bridge through ModelProvider.value in second and submits
                    // a tag 13 task. Tag 17 below uses SharedHandler.payload and a tag 17 task,
                    // and otherwise matches this branch.
                    bridge.submit(TaggedTask(13, bridge, output), TaggedAction(output, 12))
                }
            }
            17 -> {
                val output = value as OutputHandle
                val bridge = (second as SharedHandler).payload as DualProcessorBridge
                if (bridge.released.get()) {
                    output.close()
                } else {
                    bridge.submit(TaggedTask(17, bridge, output), TaggedAction(output, 12))
                }
            }
            else -> {
                (first as Completion<Any?>).set(second as SessionResult?)
            }
        }
    }

    override fun then(task: Task<Any?>): Any? {
        // Tag 9 sends the CodeSettings with a fresh token to the auth backend. Any other tag turns
        // a config task into a Recaptcha tasks client for the tenant in first.
        when (tag) {
            9 -> {
                val result = task.result as TokenResult
                val instance = FirebaseAuth.getInstance(AppInstance.forName((second as StoredUser).appName))
                val settings = first as CodeSettings
                val token = result.token
                // A null or empty token throws from these checks, which fails the continuation.
                Preconditions.checkNotNull(token)
                Preconditions.checkNotEmpty(token)
                val languageCode = instance.languageCode
                // The instance language code overrides the settings only when it is set. Otherwise
                // the settings keep their own value.
                if (languageCode != null) {
                    settings.languageCode = languageCode
                }
                return instance.backend.zza(instance.app, settings, token)
            }
            else -> {
                val handler = second as SharedHandler
                val tenant = first as String?
                val clientTask: Task<RecaptchaTasksClient>
                // A failed config task becomes a failed client task with an AuthFailure carrying
                // the original message. Both checkNotNull calls require the exception and its
                // message to exist.
                if (!task.isSuccessful) {
                    val exception = Preconditions.checkNotNull(task.exception)
                    val message = Preconditions.checkNotNull(exception.message)
                    clientTask = Tasks.forException(AuthFailure(message))
                } else {
                    val config = task.result as zzafn
                    val siteKeyPath = config.zza()
                    // A site key path rejected by zzah.zzc produces an AuthFailure naming the
                    // tenant.
                    if (zzah.zzc(siteKeyPath)) {
                        val message = Strings.concat("No Recaptcha Enterprise siteKey configured for tenant/project ", tenant)
                        clientTask = Tasks.forException(AuthFailure(message))
                    } else {
                        // The site key is the last of four '/'-separated segments.
                        val parts = zzac.zza('/').zza(siteKeyPath as CharSequence)
                        // For example, a/b/c/d gives d, while a/b/c has three parts and so gives a
                        // null site key and an Invalid siteKey format failure.
                        val siteKey = if (parts.size != 4) null else parts[3]
                        if (TextUtils.isEmpty(siteKey)) {
                            val message = Strings.concat("Invalid siteKey format ", siteKeyPath)
                            clientTask = Tasks.forException(Exception(message))
                        } else {
                            if (Log.isLoggable("RecaptchaHandler", Log.INFO)) {
                                Log.i("RecaptchaHandler", "Successfully obtained site key for tenant $tenant")
                            }
                            // Only a valid site key caches the config on the handler and stores
                            // the new client task in the handler's payload map under tenant,
                            // replacing any earlier entry.
                            handler.cached = config
                            val app = handler.app as AppInstance
                            // ensureAlive precedes the context read, as in the tag 8 constructor.
                            app.ensureAlive()
                            val application = app.context as Application
                            clientTask = Recaptcha.getTasksClient(application, siteKey!!)
                            (handler.payload as HashMap<Any?, Any?>).put(tenant, clientTask)
                        }
                    }
                }
                return clientTask
            }
        }
    }

    override fun onFailure(throwable: Throwable) {
        // Chooses the failure path by tag, with the same numbering as onSuccess. Tags 16 and 17
        // only log and do not touch any output.
        when (tag) {
            0 -> {
                // Tag 0 cancels the TrackedFuture in second without interruption when the request
                // was cancelled, and otherwise still completes first with null. Both outcomes go
                // through Checks.state.
                if (throwable is RequestCancelledException) {
                    Checks.state(null, (second as TrackedFuture<*>).cancel(false))
                } else {
                    Checks.state(null, (first as Completion<Any?>).set(null))
                }
            }
            1 -> {
                // Tag 1 passes the cancellation test to Checks.state with a message naming the
                // failure, then reports SurfaceResult code 1 with the surface in second.
                val cancelled = throwable is RequestCancelledException
                Checks.state(
                    "Camera surface session should only fail with request cancellation. Instead failed due to:\n$throwable",
                    cancelled
                )
                val receiver = first as Receiver<SurfaceResult>
                val surface = second as Surface?
                receiver.accept(SurfaceResult(1, surface))
            }
            16 -> {
                val targets = (first as OutputConfig).targets
                // Only a CancellationException with targets equal to 2 is logged at debug level.
                // Every other combination is an error log naming the target through TargetNames.
                if (targets == 2 && throwable is CancellationException) {
                    CameraLog.debug("SurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                } else {
                    CameraLog.error(
                        "SurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " + TargetNames.describe(targets),
                        throwable
                    )
                }
            }
            17 -> {
                val targets = (first as OutputConfig).targets
                if (targets == 2 && throwable is CancellationException) {
                    CameraLog.debug("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                } else {
                    CameraLog.error(
                        "DualSurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " + TargetNames.describe(targets),
                        throwable
                    )
                }
            }
            else -> {
                (first as Completion<Any?>).setException(throwable)
            }
        }
    }

    override fun toString(): String {
        // Tag 2 formats as LoaderManager{hash in OwnerClass{hash}}, where the first hash is this
        // adapter's identity hash and the second is the owner class's, for example
        // LoaderManager{1a2b in MainActivity{3c4d}}. Other tags use the default Object form.
        return when (tag) {
            2 -> {
                val builder = StringBuilder(128).append("LoaderManager{")
                    .append(Integer.toHexString(System.identityHashCode(this))).append(" in ")
                val ownerClass = (first as LifecycleOwner).javaClass
                builder.append(ownerClass.simpleName).append("{")
                    .append(Integer.toHexString(System.identityHashCode(ownerClass))).append("}}").toString()
            }
            else -> {
                super.toString()
            }
        }
    }
}
