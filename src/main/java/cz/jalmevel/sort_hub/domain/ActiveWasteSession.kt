/*
 * Holds the submission being worked on, the waste-type catalogue, a blocked-visit marker and a
 * local-edit flag as read-only state flows that only these methods replace. block drops the
 * submission and catalogue, and set clears any block.
 */
package cz.jalmevel.sort_hub.domain

import cz.jalmevel.sort_hub.model.BlockedVisit
import cz.jalmevel.sort_hub.model.WasteSubmission
import cz.jalmevel.sort_hub.model.WasteType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ActiveWasteSession {
    private val _current = MutableStateFlow<WasteSubmission?>(null)
    val current: StateFlow<WasteSubmission?> = _current.asStateFlow()

    private val _wasteTypes = MutableStateFlow<List<WasteType>>(emptyList())
    val wasteTypes: StateFlow<List<WasteType>> = _wasteTypes.asStateFlow()

    private val _blocked = MutableStateFlow<BlockedVisit?>(null)
    val blocked: StateFlow<BlockedVisit?> = _blocked.asStateFlow()

    private val _hasLocalChanges = MutableStateFlow(false)
    val hasLocalChanges: StateFlow<Boolean> = _hasLocalChanges.asStateFlow()

    /**
     * Treats the submission as fresh state, so the local-changes flag resets to false. A null
     * arrivedAt keeps the value already held, so an earlier arrival time survives a payload that
     * lacks one.
     */
    fun set(submission: WasteSubmission) {
        _blocked.value = null
        _hasLocalChanges.value = false
        _current.value = submission.copy(
            arrivedAt = submission.arrivedAt ?: _current.value?.arrivedAt,
        )
    }

    /**
     * Sets the local-changes flag and leaves the block marker alone. arrivedAt falls back to the
     * held value as in set.
     */
    fun edit(submission: WasteSubmission) {
        val existing = _current.value
        _hasLocalChanges.value = true
        _current.value = submission.copy(arrivedAt = submission.arrivedAt ?: existing?.arrivedAt)
    }

    fun block(visit: BlockedVisit) {
        _blocked.value = visit
        _current.value = null
        _wasteTypes.value = emptyList()
        _hasLocalChanges.value = false
    }

    fun setCatalogue(types: List<WasteType>) {
        _wasteTypes.value = types
    }

    fun clear() {
        _current.value = null
        _wasteTypes.value = emptyList()
        _blocked.value = null
        _hasLocalChanges.value = false
    }
}
