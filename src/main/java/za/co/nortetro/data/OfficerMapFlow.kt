/*
 * Wraps an officer entity flow lazily; each collect call collects the upstream through a new
 * OfficerMapCollector.
 */
package za.co.nortetro.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.Officer

fun Flow<List<OfficerEntity>>.mapToOfficers(): Flow<List<Officer>> = object : Flow<List<Officer>> {
    override suspend fun collect(collector: FlowCollector<List<Officer>>) = this@mapToOfficers.collect(OfficerMapCollector(collector))
}
