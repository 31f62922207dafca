/*
 * Asks Google Play's billing service for the country of the Play account and returns it
 * normalized, or null. lookup first checks that the Play Store package exists. It then opens a
 * BillingClient, waits for setup to finish, requests the billing config and resumes a suspended
 * coroutine with the config's country code. A shared AtomicBoolean lets only the first of
 * disconnect, setup failure, config result or cancellation resume it, and the client is closed on
 * every exit.
 */
package com.bratevel.app.data

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume

/**
 * Определяет страну Google Play-аккаунта через billing config.
 * Если Play Store не установлен или ответа нет за 6 секунд, возвращает null.
 */
class PlayCountry(private val context: Context) {

    /**
     * Runs on the main thread, without a re-dispatch when the caller is already there.
     */
    suspend fun lookup(): String? = withContext(Dispatchers.Main.immediate) {
        try {
            // Throws when the Play Store package is absent, which ends lookup with null before any
            // billing work starts.
            context.packageManager.getPackageInfo("com.android.vending", 0)
        } catch (_: Exception) {
            return@withContext null
        }

        // Held outside the timeout block so that finally can close the connection after a success,
        // a timeout or an error.
        var client: BillingClient? = null
        try {
            // If no callback answers within 6,000 ms, this yields null and the suspended coroutine
            // inside is cancelled.
            withTimeoutOrNull(6_000) {
                suspendCancellableCoroutine<String?> { cont ->
                    val done = AtomicBoolean(false)

                    // Resumes at most once: compareAndSet lets only the first caller through, and
                    // isActive skips a continuation that is already cancelled.
                    fun finish(value: String?) {
                        if (done.compareAndSet(false, true) && cont.isActive) {
                            cont.resume(ConnectionCountry.normalize(value))
                        }
                    }

                    val billing = BillingClient.newBuilder(context.applicationContext)
                        // Обязателен при любом BillingClient.Builder. Сами покупки тут не
                        // запускаются, а только billing config даёт страну Play-аккаунта.
                        .setListener { _, _ -> }
                        .enablePendingPurchases()
                        .build()
                    client = billing
                    // On timeout or caller cancellation, this marks done so that late callbacks do
                    // nothing, and then closes the client.
                    cont.invokeOnCancellation {
                        done.set(true)
                        billing.endConnection()
                    }

                    billing.startConnection(object : BillingClientStateListener {
                        override fun onBillingServiceDisconnected() {
                            finish(null)
                        }

                        override fun onBillingSetupFinished(result: BillingResult) {
                            // Setup can finish after cancellation, so no config request is started
                            // then.
                            if (done.get()) return
                            if (result.responseCode != BillingResponseCode.OK) {
                                finish(null)
                                return
                            }
                            billing.getBillingConfigAsync(
                                GetBillingConfigParams.newBuilder().build(),
                                BillingConfigResponseListener { r, cfg ->
                                    val code = cfg?.takeIf { r.responseCode == BillingResponseCode.OK }
                                        ?.countryCode
                                    // The country code is used only when the config response is
                                    // OK; any other response passes null.
                                    finish(code)
                                },
                            )
                        }
                    })
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller is not swallowed by the generic catch below,
            // which turns other failures into null.
            throw e
        } catch (_: Exception) {
            null
        } finally {
            client?.endConnection()
        }
    }
}
