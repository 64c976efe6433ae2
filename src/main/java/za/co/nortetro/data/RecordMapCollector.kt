/*
 * Decodes each emitted record entity's snapshot with Codec.decodeRecord and emits the decoded
 * records downstream in the same order.
 */
package za.co.nortetro.data

import kotlinx.coroutines.flow.FlowCollector

import za.co.nortetro.domain.Codec
import za.co.nortetro.domain.RegisterRecord

@PublishedApi internal class RecordMapCollector<T>(private val downstream: FlowCollector<List<RegisterRecord>>) : FlowCollector<T> {
    override suspend fun emit(value: T): Unit = downstream.emit((value as List<RecordEntity>).map { Codec.decodeRecord(it.snapshot) })
}
