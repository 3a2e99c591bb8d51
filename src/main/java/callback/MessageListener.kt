/*
 * A single-method callback, usable as a Kotlin lambda, that receives a nullable message.
 */
package callback

fun interface MessageListener {
    fun onMessage(message: String?)
}
