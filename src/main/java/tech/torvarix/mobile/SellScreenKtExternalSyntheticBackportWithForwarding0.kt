/*
 * Declares an empty class with no constructor parameters, fields or methods.
 */
package tech.torvarix.mobile

class SellScreenKtExternalSyntheticBackportWithForwarding0 constructor(

)
