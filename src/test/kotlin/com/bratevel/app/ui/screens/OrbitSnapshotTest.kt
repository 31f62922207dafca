/*
 * The snapshot that NightOrbit pushes into the home page, for a connected subscriber and for a
 * guest.
 */
package com.bratevel.app.ui.screens

import com.bratevel.app.data.Access
import com.bratevel.app.ui.Connection
import com.bratevel.app.ui.CountryItem
import com.bratevel.app.ui.Fmt
import com.bratevel.app.ui.UiState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs on Robolectric with the "ru" resource qualifier, so the localized texts in the snapshot,
 * such as "Автовыбор", "Подписка" and the "до " prefix, are compared in Russian.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class OrbitSnapshotTest {
    @Test
    fun connectedSubscriber() {
        // Connected to de, which is also the only favourite, with an active subscription and a
        // signed-in account; two countries are added after the defaults of a fresh UiState.
        val state = UiState(
            vpn = Connection.CONNECTED, connectedSince = 1_700_000_000_000L, vpnExitCountryCode = "DE",
            access = Access.ACTIVE, daysLeft = 12, expiresAt = 1_900_000_000_000L, accountSignedIn = true,
            accountDisplayName = "Вера", countries = UiState().countries + CountryItem("de", "Франкфурт", "Германия", "DE") + CountryItem("nl", "Амстердам", "Амстердам, Нидерланды", "NL"),
            country = "de", favoriteCountryIds = setOf("de"),
        )
        // The second argument is false here and true in guest, where "reduced" comes back true;
        // the map gives pings by server id and shows up again under "serverPings".
        val json = JSONObject(orbitSnapshot(state, false, mapOf("de" to 42)))
        assertEquals("connected", json.getString("phase"))
        // connectedSince is held in milliseconds and published in seconds: 1_700_000_000_000 /
        // 1000 = 1_700_000_000.
        assertEquals(1_700_000_000L, json.getLong("connectedSince"))
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", json.getString("serverFlag"))
        // The header title joins the chosen country's second and third fields with a comma.
        assertEquals("Франкфурт, Германия", json.getString("serverTitle"))
        // Index 1 relies on the defaults putting exactly one entry, the automatic one seen at
        // index 0 in guest, ahead of the added countries.
        val de = json.getJSONArray("servers").getJSONObject(1)
        assertEquals("de", de.getString("id"))
        assertTrue(de.getBoolean("selected") && de.getBoolean("favorite") && !de.getBoolean("automatic"))
        // Where the third field already begins with the city, the title is that field as given,
        // not the city joined to it again.
        assertEquals("Амстердам, Нидерланды", json.getJSONArray("servers").getJSONObject(2).getString("title"))
        assertEquals(42, json.getJSONObject("serverPings").getInt("de"))
        assertTrue(json.getBoolean("subscriptionActive") && json.getBoolean("signedIn") && json.getBoolean("canAct"))
        assertFalse(json.getBoolean("guest") || json.getBoolean("needsSubscription") || json.getBoolean("trialActionAvailable"))
        // Built with the same Fmt.days call, so the plural form is not written out in the test.
        assertEquals(Fmt.days(12), json.getString("subscriptionTitle"))
        assertTrue(json.getString("expiryLabel").startsWith("до ") && json.getString("expiryLabel").endsWith("2030"))
        assertEquals("Вера", json.getString("accountName"))
    }

    @Test
    fun guest() {
        val json = JSONObject(orbitSnapshot(UiState(), true))
        assertEquals("disconnected", json.getString("phase"))
        assertTrue(json.getBoolean("guest") && json.getBoolean("reduced") && json.getBoolean("canAct"))
        assertFalse(json.getBoolean("signedIn") || json.getBoolean("hasAccount") || json.getBoolean("needsSubscription"))
        assertFalse(json.getBoolean("subscriptionActive") || json.getBoolean("trialActionAvailable"))
        assertEquals("Автовыбор", json.getString("serverTitle"))
        assertEquals("↗", json.getString("serverFlag"))
        assertTrue(json.getJSONArray("servers").getJSONObject(0).getBoolean("automatic"))
        assertEquals("Подписка", json.getString("subscriptionTitle"))
        // Without an expiry the key is still present with an empty value, since getString would
        // throw on a missing key.
        assertEquals("", json.getString("expiryLabel"))
        // serverRefreshReply is present but holds no keys.
        assertEquals(0, json.getJSONObject("serverRefreshReply").length())
    }
}
