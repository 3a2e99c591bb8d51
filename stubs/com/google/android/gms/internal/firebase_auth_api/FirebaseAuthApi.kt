// Stand-in for Firebase Auth's internal API (a sign-in service): client version, token state, passkeys, reCAPTCHA config, splitting, errors.
package com.google.android.gms.internal.firebase_auth_api

import android.content.Context
import android.content.Intent
import org.json.JSONException
import org.json.JSONObject

object zzact {
    fun zza() = this

    fun zzb() = "Android/Fallback/stand-in/FirebaseCore-Android"
}

/** A token state, read from its JSON. */
class zzafm(val refreshToken: String, val accessToken: String, val expiresIn: Long) {
    companion object {
        fun zzb(json: String): zzafm = try {
            JSONObject(json).let { zzafm(it.getString("refresh_token"), it.optString("access_token"), it.optLong("expires_in")) }
        } catch (e: JSONException) {
            throw zzxy(e)
        }
    }
}

/** A passkey. */
class zzaft(val name: String, val credentialId: String) {
    companion object {
        fun zza(json: JSONObject) = zzaft(json.optString("name"), json.optString("credentialId"))
    }
}

/** A reCAPTCHA config: its site key path. */
class zzafn(private val siteKeyPath: String?) {
    fun zza() = siteKeyPath
}

object zzah {
    fun zzc(string: String?) = string.isNullOrEmpty()
}

/** Splits text on a char. */
class zzac(private val separator: Char) {
    fun zza(text: CharSequence) = text.split(separator)

    companion object {
        fun zza(separator: Char) = zzac(separator)
    }
}

/** Reports to the app that the web sign-in could not start. */
object zzacl {
    const val ACTION = "com.google.firebase.auth.ACTION_RECEIVE_FIREBASE_AUTH_INTENT"

    fun zzb(context: Context, appId: String?) {
        context.sendBroadcast(Intent(ACTION).putExtra("com.google.firebase.auth.internal.OPERATION_FAILED", appId))
    }
}

class zzxy(cause: Throwable) : Exception(cause)
