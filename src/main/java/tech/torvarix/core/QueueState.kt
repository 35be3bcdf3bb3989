package tech.torvarix.core

/** Lifecycle of a sale in the offline queue. */
enum class QueueState { CAPTURED, ACCEPTED, SIGNED, REJECTED }
