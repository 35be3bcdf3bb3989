package tech.torvarix.core

import kotlinx.serialization.Serializable

/** Wraps a list of items, e.g. {"items": [...]}. */
@Serializable
internal data class ItemsEnvelope(val items: List<Item> = emptyList())
