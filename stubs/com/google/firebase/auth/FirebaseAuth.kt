// Stand-in for Firebase Auth's FirebaseAuth (a sign-in service): the fields that the project reads, one instance per app.
package com.google.firebase.auth

import app.AppInstance
import auth.CodeSettings
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth(@JvmField val app: AppInstance) {
    /** The sign-in backend: sends the mail of [CodeSettings] with a token; this stand-in has none until one is set. */
    fun interface Backend {
        fun zza(app: AppInstance, settings: CodeSettings, token: String?): Task<*>
    }

    @JvmField val tenantLock = Any()
    @JvmField var tenantId: String? = null
    @JvmField var customAuthDomain: String? = null
    @JvmField var languageCode: String? = null
    /**
     * Fails unless replaced; the real Firebase Auth calls its servers.
     */
    @JvmField var backend = Backend { _, _, _ -> Tasks.forException<Any>(UnsupportedOperationException("No sign-in backend")) }

    companion object {
        private val instances = HashMap<AppInstance, FirebaseAuth>()

        fun getInstance(app: AppInstance) = synchronized(instances) { instances.getOrPut(app) { FirebaseAuth(app) } }
    }
}
