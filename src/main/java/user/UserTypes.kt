package user

import app.AppInstance
import com.google.android.gms.internal.firebase_auth_api.zzafm
import org.json.JSONException
import org.json.JSONObject

/** The signed-in user of an app, as restored from storage. */
class StoredUser(app: AppInstance, val infos: List<*>) {
    val appName: String = app.name
    var tokenState: zzafm? = null
    var anonymous = true
    var version = "2"
    var metadata: UserTimestamps? = null
    var multiFactorInfo: List<*> = emptyList<Any>()
        private set
    var passkeys: List<*> = emptyList<Any>()

    /** Keeps the known second factors; unknown ones come as null and are dropped. */
    fun setMultiFactorInfo(factors: List<*>) {
        multiFactorInfo = factors.filterNotNull()
    }
}

/** One provider's information about the user. */
class UserInfoEntry(val userId: String, val providerId: String, val displayName: String?, val email: String?) {
    companion object {
        fun fromJson(json: String) = JSONObject(json).let {
            UserInfoEntry(it.getString("userId"), it.getString("providerId"), it.optString("displayName", null), it.optString("email", null))
        }
    }
}

/** When the user last signed in and was created. */
class UserTimestamps(val lastSignInTimestamp: Long, val creationTimestamp: Long) {
    companion object {
        fun fromJson(json: JSONObject): UserTimestamps? = try {
            UserTimestamps(json.getLong("lastSignInTimestamp"), json.getLong("creationTimestamp"))
        } catch (e: JSONException) {
            null
        }
    }
}

/** A sign-in step that could not be taken. */
class AuthFailure(message: String) : Exception(message)
