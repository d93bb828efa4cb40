/*
 * A content-type function that ignores its argument and returns null for every item.
 */
package net.galbevio.app

internal val DefaultContentType: (Any?) -> Any? = { null }
