/*
 * The UI in the phone's language: the home page's snapshot, the server sheet, the VPN notification
 * and the widget's location through UiStrings and Fmt, English under the "en" resources and the
 * Russian source unchanged under "ru".
 */
package com.bratevel.app.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bratevel.app.data.Access
import com.bratevel.app.ui.screens.orbitSnapshot
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UiStringsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // Russian source -> English: the server sheet (a title, a template with an argument and a
    // subtitle joined with " · "), the notification (title, joined city and country, action) and
    // the widget's location title.
    private val texts = listOf(
        "Выбрать сервер" to "Choose a server",
        "Обход белых списков #3" to "Whitelist bypass #3",
        "Канал №3 · Все операторы · LTE" to "Channel #3 · All carriers · LTE",
        "Вы подключены" to "You're connected",
        "Франкфурт · Германия" to "Frankfurt · Germany",
        "Отключить" to "Disconnect",
        "Автовыбор" to "Auto-select",
    )

    // A connected subscriber with 12 days left on Frankfurt, Germany, as the home page gets it.
    private fun home() = JSONObject(orbitSnapshot(UiState(
        vpn = Connection.CONNECTED, access = Access.ACTIVE, daysLeft = 12, expiresAt = 1_900_000_000_000L,
        countries = listOf(CountryItem("de", "Франкфурт", "Германия", "DE")), country = "de",
    ), false))

    @Test
    @Config(qualifiers = "en")
    fun englishLocaleTranslates() {
        texts.forEach { (ru, en) -> assertEquals(en, UiStrings.text(context, ru)) }
        val home = home()
        assertEquals("Frankfurt, Germany", home.getString("serverTitle"))
        assertEquals("12 days", home.getString("subscriptionTitle"))
        assertTrue(home.getString("expiryLabel").matches(Regex("until 1[78] March 2030")))
        assertEquals("Hi, this is RUMI", UiStrings.text(quickCopy(Access.NONE, Connection.IDLE).title))
        assertEquals("5 days left", Fmt.left(5))
    }

    @Test
    @Config(qualifiers = "ru")
    fun russianLocaleKeepsTexts() {
        texts.forEach { (ru, _) -> assertEquals(ru, UiStrings.text(context, ru)) }
        val home = home()
        assertEquals("Франкфурт, Германия", home.getString("serverTitle"))
        assertEquals("12 дней", home.getString("subscriptionTitle"))
        assertTrue(home.getString("expiryLabel").matches(Regex("до 1[78] марта 2030")))
        assertEquals("Привет, это RUMI", UiStrings.text(quickCopy(Access.NONE, Connection.IDLE).title))
        assertEquals("остался 21 день", Fmt.left(21))
    }
}
