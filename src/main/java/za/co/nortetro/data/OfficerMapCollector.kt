/*
 * Maps each emitted officer entity list to Officer values of company number and full name, then
 * emits downstream.
 */
package za.co.nortetro.data

import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.Officer

@PublishedApi internal class OfficerMapCollector<T>(private val downstream: FlowCollector<List<Officer>>) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit = downstream.emit((value as List<OfficerEntity>).map { Officer(it.companyNumber, it.fullName) })
}
