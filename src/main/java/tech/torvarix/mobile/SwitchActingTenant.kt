package tech.torvarix.mobile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Item
import tech.torvarix.core.Me
import tech.torvarix.core.SessionStore

/**
 * Switches the acting tenant, then reloads that tenant's profile, business and
 * items off the main thread and updates the banner to name the new business.
 */
suspend fun switchActingTenant(
    api: TorvarixApi,
    t: Long?,
    actingTenant: MutableState<Long?>,
    me: MutableState<Me?>,
    business: MutableState<Business?>,
    items: MutableState<List<Item>>,
    banner: MutableState<String?>,
) {
    // Point the API and the UI state at the new tenant, then record it off the main thread.
    api.actTenant = t
    actingTenant.value = t
    withContext(Dispatchers.IO) { switchTenantIo(t) }

    // then re-read this tenant's data on the IO dispatcher.
    me.value = withContext(Dispatchers.IO) { fetchMe(api) }
    business.value = withContext(Dispatchers.IO) { fetchBusiness(api) }
    items.value = withContext(Dispatchers.IO) { fetchItems(api) }
    banner.value = business.value?.let { "Now acting as ${it.name} — sales land under this business" }
}

/** Records [t] as the saved session's acting tenant, so a restored session acts for it. */
fun switchTenantIo(t: Long?) {
    SessionStore.load()?.let { SessionStore.save(it.copy(actTenant = t)) }
}
