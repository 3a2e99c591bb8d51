// Stand-in for AndroidX Lifecycle's LifecycleOwner (obfuscated u) and ViewModelStore (obfuscated c0): instances by key.
package androidx.lifecycle

open class u_2

class c0_2 : HashMap<String, Any>()
