/*
 * Wraps a foreman entity flow lazily: each collect call collects the upstream through a new
 * ForemanMapCollector sharing the given repository.
 */
package za.co.nortetro.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.ForemanProfile

fun Flow<List<ForemanEntity>>.mapToProfiles(repository: RegisterRepository): Flow<List<ForemanProfile>> = object : Flow<List<ForemanProfile>> {
    override suspend fun collect(collector: FlowCollector<List<ForemanProfile>>) = this@mapToProfiles.collect(ForemanMapCollector(collector, repository))
}
