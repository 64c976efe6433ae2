/*
 * Private function object returning wall-clock time in epoch milliseconds.
 */
package za.co.nortetro.data

private object CurrentTimeMillis : Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
