/*
 * Wraps a company entity flow lazily: each collect call collects the upstream with a fresh
 * CompanyMapCollector that emits profile lists.
 */
package za.co.nortetro.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.CompanyProfile

fun Flow<List<CompanyEntity>>.mapToProfiles(): Flow<List<CompanyProfile>> = object : Flow<List<CompanyProfile>> {
    override suspend fun collect(collector: FlowCollector<List<CompanyProfile>>) = this@mapToProfiles.collect(CompanyMapCollector(collector))
}
