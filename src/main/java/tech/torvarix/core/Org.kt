package tech.torvarix.core

/** Tenant/company. pin identifies data owned by another company (facility) vs mine. */
data class Org(val tenantId: Long?, val name: String, val pin: String)
