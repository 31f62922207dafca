/*
 * Holds the whole screen state as one immutable set of plain values, each with a default, so a
 * fresh instance starts on the home page with no access, an idle tunnel, only the auto country and
 * the default plans. Changes are made by building a new copy with different fields rather than by
 * changing this one. The getters in the class body store nothing and are worked out again on every
 * read from the stored flags, so they can never drift from those flags. Every sales offer depends
 * on consented being true. siteTributeOffer and websiteSubscriptionOffer cannot both be true,
 * because the website offer requires !siteTributeOffer. For example, with consented and
 * directSiteApk true and directTributeApk false, the Tribute offer is false and the website offer
 * is true. canShowPurchasePlans is then true even when purchaseExternal is false. canUseTribute in
 * that case follows purchaseExternal alone.
 */
package com.bratevel.app.ui

import com.bratevel.app.data.Access
import com.bratevel.app.data.ConnectionCountry
import com.bratevel.app.data.DeviceDto
import com.bratevel.app.data.DevicePriceQuote
import com.bratevel.app.data.PhoneLanguage

/**
 * Состояние UI. Все поля — только данные: AppViewModel всё считает,
 * RumiRoot на этом только рисует.
 */
data class UiState(
    /** Готовность состояния. */
    val ready: Boolean = true,
    val page: Page = Page.HOME,
    /** Открытый оверлей поверх текущей страницы. */
    val sheet: Sheet? = null,

    /** Нет подписки — Access.NONE. */
    val access: Access = Access.NONE,
    val daysLeft: Int? = null,
    /** Время истечения подписки. */
    val expiresAt: Long? = null,
    val keyPreview: String = "",

    /** Статус VPN-туннеля. */
    val vpn: Connection = Connection.IDLE,
    /** Момент установления соединения. */
    val connectedSince: Long? = null,
    /** Запущен ли VPN-сервис. */
    val vpnServiceRunning: Boolean = false,
    /** Локация активной сессии. */
    val vpnLocationId: String? = null,
    val vpnLocationTitle: String? = null,
    val vpnExitCountryCode: String? = null,
    /** Короткая деталь последней попытки подключения. */
    val vpnDetail: String? = null,

    /** Онбординг: состояние импорта ключа. */
    val importState: ImportState = ImportState.Idle,
    val importError: String? = null,
    val importRetry: Boolean = false,
    /** Текст поля «Ввести данные вручную». */
    val manual: String = "",
    /** Состояние QR-сканера. */
    val qr: QrState = QrState.PERMISSION,

    /** Список стран; по умолчанию только автовыбор. */
    val countries: List<CountryItem> = listOf(
        CountryItem("auto", "Автовыбор", "RUMI подберёт доступный сервер", ""),
    ),
    /** Выбранная страна — id из [countries]. */
    val country: String = "auto",

    /** Поисковая строка сетки стран. */
    val query: String = "",
    /** Id стран, отмеченных избранными. */
    val favoriteCountryIds: Set<String> = emptySet(),
    /** Идёт ручное обновление списка серверов. */
    val serversRefreshing: Boolean = false,

    /** Сообщение последнего обновления серверов. */
    val serversRefreshMessage: String? = null,

    /** Успешно ли последнее обновление серверов. */
    val serversRefreshSucceeded: Boolean = false,

    /** Короткий видимый итог последнего обновления; null, пока обновления не было. */
    val serverRefreshReply: ServerRefreshReply? = null,

    /** Тарифы; по умолчанию [defaultPlans]. */
    val plans: List<PlanItem> = defaultPlans(null),
    /** Лимит устройств текущей подписки. */
    val deviceLimit: Int = 3,
    /** true — цены взяты из локального кэша. */
    val pricingFromCache: Boolean = false,
    /** Индекс выбранного тарифа. */
    val plan: Int = 0,

    /** Доступен ли режим обхода. */
    val bypassAvailable: Boolean = false,
    val bypassEnabled: Boolean = false,
    val trafficGb: Double? = null,
    val trafficTotalGb: Double? = null,
    val trafficUsedGb: Double? = null,
    val trafficUpdatedAt: Long? = null,
    val trafficUsageStale: Boolean = true,

    /** Время снимка использования трафика. */
    val trafficUsageUpdatedAt: String? = null,

    /** Идёт ручное обновление трафика. */
    val trafficRefreshing: Boolean = false,
    val trafficError: String? = null,

    /** Устройства аккаунта. */
    val devices: List<DeviceDto> = emptyList(),
    val devicesCount: Int? = null,
    val devicesLimit: Int? = null,
    val accountConnected: Boolean = false,
    /** Гость продолжил без входа в аккаунт. */
    val guestEntrySkipped: Boolean = false,
    /** Публичное имя для бейджа. */
    val accountDisplayName: String? = null,
    val homeTrialEligible: Boolean = false,
    val homeTrialBusy: Boolean = false,
    val devicesLoading: Boolean = false,
    val devicesError: String? = null,
    /** Устройство, ожидающее подтверждения удаления. */
    val pendingDeviceRemoval: DeviceDto? = null,
    val deviceRemoving: Boolean = false,

    /** Вход в аккаунт ожидает завершения. */
    val accountLoginPending: Boolean = false,
    /** Вход передан внешнему провайдеру. */
    val externalLoginHandedOff: Boolean = false,

    /** Идёт email-вход. */
    val emailLoginInProgress: Boolean = false,

    /** Завершается вход через Telegram. */
    val telegramLoginCompleting: Boolean = false,

    /** Можно возобновить незавершённый вход. */
    val loginRecoveryAvailable: Boolean = false,

    /** Провайдер незавершенного внешнего входа: true Google, false Telegram. */
    val loginRetryProviderGoogle: Boolean? = null,

    /** Счётчик завершённых входов. */
    val loginCompletedRevision: Long = 0L,
    val loginEmail: String = "",
    val loginCode: String = "",
    val emailCodeSent: Boolean = false,
    val emailResendAt: Long = 0L,
    val loginError: String? = null,
    /** Регистрация требует принятия документов. */
    val emailRegistrationRequired: Boolean = false,
    /** Слаги документов от сервера. */
    val registrationDocuments: List<String> = emptyList(),
    /** Принятые документы. */
    val acceptedRegistrationDocuments: Set<String> = emptySet(),
    val accountSignedIn: Boolean = false,

    /** Ссылка для добавления устройства. */
    val deviceShareLink: String? = null,

    /** Сколько устройств добавить — счётчик покупки. */
    val deviceQuantity: Int = 1,

    /** Цена добавления [deviceQuantity] устройств. */
    val deviceQuote: DevicePriceQuote? = null,
    val deviceQuoteLoading: Boolean = false,
    val deviceQuoteError: String? = null,

    /** Короткое сообщение для показа. */
    val toast: String? = null,
    /** Индекс раскрытого вопроса помощи, null — все свёрнуты. */
    val faq: Int? = 0,

    /** Подпись текущего режима. */
    val systemTopic: String = "Постоянный VPN",

    /** Сплит по приложениям: видимые плитки, набор исключённых пакетов, поисковая строка экрана. */
    val apps: List<AppItem> = emptyList(),
    val excluded: Set<String> = emptySet(),
    val appsQuery: String = "",

    /** Сплит «Свои сайты» и тумблер «Сайты РФ напрямую». */
    val directSites: Set<String> = emptySet(),
    val russianSitesDirect: Boolean = false,
    /** Подсказка о сайтах РФ. */
    val russianSitesSuggestion: Boolean = false,
    /** Отключённые прямые сайты. */
    val disabledDirectSites: Set<String> = emptySet(),

    /** Ошибка правил сайтов. */
    val siteRulesError: String? = null,
    val siteInput: String = "",
    val siteError: String? = null,
    /** Разрешена ли внешняя покупка. */
    val purchaseExternal: Boolean = true,

    /** Прямой (APK) канал распространения. */
    val directSiteApk: Boolean = false,
    val directTributeApk: Boolean = false,

    /** Код страны маркета; null — неизвестен. */
    val playStoreCountry: String? = null,

    /** Регион маркета проверен. */
    val playStoreRegionChecked: Boolean = false,

    /** Страна подключения. */
    val connectionCountry: String? = null,

    /** Нормализованный код языка телефона. */
    val phoneLanguage: String = "ru",

    /** Идёт запрос платежа. */
    val tributeBusy: Boolean = false,
    /** Результат последней попытки открыть внешнюю покупку. */
    val tributeMessage: String? = null,

    /** Идёт checkout-запрос. */
    val checkoutBusy: Boolean = false,

    /** Активный checkout можно возобновить. */
    val checkoutResumable: Boolean = false,

    /** Checkout можно отменить. */
    val checkoutCanCancel: Boolean = false,
    val checkoutMessage: String? = null,

    /** Пользователь дал согласия. */
    val consented: Boolean = false,

    /** Версия приложения. */
    val versionName: String = "",
) {
    /** Можно ли показать карточку тарифов в текущем канале продажи. */
    val canShowPurchasePlans: Boolean
        get() = purchaseExternal || websiteSubscriptionOffer || siteTributeOffer

    /** Можно ли использовать оплату через Tribute. */
    val canUseTribute: Boolean
        get() = consented && (siteTributeOffer || purchaseExternal)

    /** Вход в «В обход»: по стране маркета, а если она неизвестна — по проверенному
     *  региону и не международной локали. */
    val showBypassEntry: Boolean
        get() = when (val country = playStoreCountry) {
            "RU" -> true
            // When the market country is unknown, the entry stays hidden until the region check
            // has finished. After that, it depends on international, which uses connectionCountry
            // when it is set and falls back to phoneLanguage otherwise. Any known country other
            // than exactly "RU" falls to the else branch and hides the entry, whatever the locale,
            // because the match is case-sensitive. For example, "ru" or "DE" gives false.
            null -> playStoreRegionChecked && !international
            else -> false
        }

    /** Прямая APK-сборка с оплатой через Tribute. */
    val siteTributeOffer: Boolean
        get() = consented && directSiteApk && directTributeApk

    /** Предложение подписки через сайт. */
    val websiteSubscriptionOffer: Boolean
        get() = consented && !siteTributeOffer && (directSiteApk || russianPlayWebsiteOffer)

    /** Маркет проверен и определён как российский. */
    val russianPlayWebsiteOffer: Boolean
        get() = consented && playStoreRegionChecked && playStoreCountry == "RU"

    /** Международная ли локаль: по стране подключения, иначе по языку телефона. */
    val international: Boolean
        get() = connectionCountry?.let { ConnectionCountry.international(it) }
            ?: PhoneLanguage.international(phoneLanguage)
}
