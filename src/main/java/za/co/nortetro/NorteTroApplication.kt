/*
 * Holds one RegisterRepository per application instance, built lazily on first access.
 */
package za.co.nortetro

import android.app.Application
import za.co.nortetro.data.RegisterRepository

class NorteTroApplication : Application() {
    val repository: RegisterRepository by lazy { RegisterRepository(this) }
}
