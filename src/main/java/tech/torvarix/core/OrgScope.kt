package tech.torvarix.core

/**
 * Every company (company + facilities); `acting` is the one this installation
 * POSes under.
 */
class OrgScope(val orgs: List<Org>, val acting: Org?) {
    /**
     * A null or blank pin never matches; pins compare ignoring case.
     */
    fun byPin(pin: String?): Org? =
        if (pin.isNullOrBlank()) null else orgs.firstOrNull { it.pin.equals(pin, ignoreCase = true) }

    /** True when `pin` is the company this installation POSes under. */
    fun mine(pin: String?): Boolean = acting != null && acting.pin.equals(pin, ignoreCase = true)

    /**
     * With no acting org, mine() is always false.
     */
    companion object { val EMPTY = OrgScope(emptyList(), null) }
}
