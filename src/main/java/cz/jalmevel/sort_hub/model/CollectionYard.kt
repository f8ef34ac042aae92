package cz.jalmevel.sort_hub.model

/**
 * The yard a submission belongs to; only its name is shown.
 */
data class CollectionYard(
    val id: String,
    val name: String,
)
