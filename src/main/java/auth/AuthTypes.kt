package auth

import org.json.JSONObject

/** Settings of an action code mail; the language code is the auth instance's. */
class CodeSettings {
    var languageCode: String? = null
}

/** An ID token of the signed-in user. */
class TokenResult(val token: String?)

/** A phone second factor. */
class PhoneFactorInfo(val uid: String, val displayName: String, val enrollmentTimestamp: Long, val phoneNumber: String) {
    companion object {
        fun fromJson(json: JSONObject) = PhoneFactorInfo(
            json.optString("uid"), json.optString("displayName"),
            json.optLong("enrollmentTimestamp"), json.optString("phoneNumber")
        )
    }
}

/** A TOTP second factor. */
class TotpFactorInfo(val uid: String, val displayName: String, val enrollmentTimestamp: Long) {
    companion object {
        fun fromJson(json: JSONObject) = TotpFactorInfo(
            json.optString("uid"), json.optString("displayName"), json.optLong("enrollmentTimestamp")
        )
    }
}
