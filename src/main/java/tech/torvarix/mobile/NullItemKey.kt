/*
 * Singleton function that ignores its argument and always returns null.
 */
package tech.torvarix.mobile

object NullItemKey: Function1<Any?, Void?> {
  operator override fun invoke(it: Any?): Void? = null
}
