// Stand-in for the reCAPTCHA Enterprise client (a sign-in service): a client for a site key, with no network.
package com.google.android.recaptcha

import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class RecaptchaTasksClient(val siteKey: String)

object Recaptcha {
    fun getTasksClient(application: Application, siteKey: String): Task<RecaptchaTasksClient> =
        Tasks.forResult(RecaptchaTasksClient(siteKey))
}
