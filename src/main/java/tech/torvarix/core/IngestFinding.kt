package tech.torvarix.core

import kotlinx.serialization.Serializable

/** A finding reported for an ingest upload, with its severity, code and message. */
@Serializable
data class IngestFinding(
    val severity: String = "",
    val code: String = "",
    val message: String = "",
)
