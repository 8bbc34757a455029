/*
 * Appends a number to a prefix: ("a_", 3) gives "a_3".
 */
package util

object ErrorCodes {
    fun withCode(code: Int, prefix: String): String = prefix + code
}
