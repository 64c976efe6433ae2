package za.co.nortetro.data

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function value returning the device wall-clock time in epoch milliseconds.
 */
private object CurrentTimeMillis : FunctionReferenceImpl(0, java.lang.System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0), Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
