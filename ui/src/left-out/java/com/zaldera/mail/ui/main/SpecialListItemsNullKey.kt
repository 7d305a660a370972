/*
 * Key function that returns null for every item, whatever the argument.
 */
package com.zaldera.mail.ui.main

val ItemsNullKey: (Any?) -> Any? = { null }
