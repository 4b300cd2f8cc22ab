/*
 * A no-argument, no-result action that can be written as a Kotlin lambda.
 */
package nav

/** Work to run later, once what it waits for is there. */
fun interface Callback {
    fun run()
}
