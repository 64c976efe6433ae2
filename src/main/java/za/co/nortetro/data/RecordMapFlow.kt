/*
 * Wraps a record entity flow lazily; each collect call collects the upstream through a new
 * RecordMapCollector that decodes snapshots.
 */
package za.co.nortetro.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.RegisterRecord

fun Flow<List<RecordEntity>>.mapToRecords(): Flow<List<RegisterRecord>> = object : Flow<List<RegisterRecord>> {
    override suspend fun collect(collector: FlowCollector<List<RegisterRecord>>) = this@mapToRecords.collect(RecordMapCollector(collector))
}
