/*
 * Maps each emitted company entity list to company profiles of id, name and phone and sends that
 * list downstream.
 */
package za.co.nortetro.data

import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.CompanyProfile

@PublishedApi internal class CompanyMapCollector<T>(private val downstream: FlowCollector<List<CompanyProfile>>) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit = downstream.emit((value as List<CompanyEntity>).map { CompanyProfile(it.id, it.name, it.phone) })
}
