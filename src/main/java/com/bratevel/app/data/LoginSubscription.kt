/*
 * Checks a fetched subscription before it is imported into the VPN: it takes the key URL from the
 * response and, when a token is expected, requires the same account.
 */
package com.bratevel.app.data

/** Checks that the fetched subscription belongs to the expected account before VPN import. */
internal fun verifiedLoginSubscription(info: SubscriptionInfo, expectedToken: String?): String? {
    // Null unless the URL parses as a SubscriptionKey key.
    val fetched = info.subscription?.subscriptionUrl
        ?.let { (SubscriptionKey.parse(it) as? SubscriptionKey.Parsed.Key)?.url }
    // A missing URL or a different token both fail with 409, and the current VPN setup is left in
    // place.
    if (expectedToken != null) {
        if (fetched == null) {
            throw ApiException(
                409,
                "Это другой аккаунт. Войдите в аккаунт добавленной подписки — текущий VPN сохранён",
            )
        }
        if (SubscriptionKey.token(expectedToken) != SubscriptionKey.token(fetched)) {
            throw ApiException(
                409,
                "Это другой аккаунт. Войдите в аккаунт добавленной подписки — текущий VPN сохранён",
            )
        }
    }
    // Reports a subscription without a usable URL as 502; without a subscription, the result is
    // null.
    if (info.hasSubscription && fetched == null) {
        throw ApiException(502, "Сервер не вернул ссылку подписки. Повторите позже")
    }
    return if (info.hasSubscription) fetched else null
}
