/*
 * Maps each emitted foreman entity list to profiles, calling profile() with the repository as
 * receiver, and emits the result downstream.
 */
package za.co.nortetro.data

import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.ForemanProfile

@PublishedApi internal class ForemanMapCollector<T>(private val downstream: FlowCollector<List<ForemanProfile>>, private val repository: RegisterRepository) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as List<ForemanEntity>).map { foreman -> with(repository) { foreman.profile() } })
    }
}
