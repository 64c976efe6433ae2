/*
 * Builds the register's view model with the application's repository and a saved-state handle,
 * then shows the Compose screen tree inside the app theme.
 */
package za.co.nortetro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import za.co.nortetro.ui.RegisterApp
import za.co.nortetro.ui.RegisterTheme
import za.co.nortetro.ui.RegisterViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory lets the view model take constructor arguments; the cast throws unless the
        // running application is a NorteTroApplication.
        val factory = viewModelFactory {
            initializer { RegisterViewModel(application, createSavedStateHandle(), (application as NorteTroApplication).repository) }
        }
        // Keyed to this activity, so a recreated activity gets the same view model back.
        val vm = ViewModelProvider(this, factory)[RegisterViewModel::class.java]
        setContent { RegisterTheme { RegisterApp(vm) } }
    }
}
