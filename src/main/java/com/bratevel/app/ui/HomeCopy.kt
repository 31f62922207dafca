/*
 * Immutable text bundle: title, body text, action label and a Tone.
 */
package com.bratevel.app.ui

data class HomeCopy(val title: String, val text: String, val action: String, val tone: Tone)
