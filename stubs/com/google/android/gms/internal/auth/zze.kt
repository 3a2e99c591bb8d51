// Stand-in for Play services' auth token service interface (a sign-in service): the service bound locally on the binder.
package com.google.android.gms.internal.auth

import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

interface zzf : IInterface {
    fun zzd(account: String?, options: Bundle?): Bundle?
}

object zze {
    const val DESCRIPTOR = "com.google.android.auth.IAuthManagerService"

    fun zzb(binder: IBinder) = binder.queryLocalInterface(DESCRIPTOR) as zzf
}
