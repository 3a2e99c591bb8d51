// Stand-in for Firebase Auth's web sign-in activities.
package com.google.firebase.auth.internal

import android.app.Activity

class GenericIdpActivity : Activity()

class RecaptchaActivity : Activity()
