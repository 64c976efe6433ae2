package za.co.nortetro.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.AppSettings

// Maps the stored settings row to AppSettings, falling back to defaults when no row exists.
internal class AppSettingsFlow(
    private val source: Flow<SettingsEntity?>
) : Flow<AppSettings> {
    /**
     * Each collection re-collects source and emits defaults whenever the row is null, including
     * while the table is empty.
     */
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        source.collect { entity ->
            collector.emit(entity?.let { AppSettings(it.siteName, it.pageSize) } ?: AppSettings())
        }
    }
}
