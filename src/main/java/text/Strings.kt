/*
 * Concatenates two strings; a null second string appends the text null.
 */
package text

object Strings {
    fun concat(first: String, second: String?) = first + second
}
