/*
 * Holds the fixed texts of the first-run consent screen: a title, a subtitle, a note and the body
 * paragraphs. The note says that without consent the subscription is not checked and the VPN is
 * not switched on, and that consent can be withdrawn in settings. The paragraphs explain what
 * device and subscription data is sent, which traffic goes direct and which goes through the
 * service's servers, what the logs record, and how DNS and the connectivity check reach outside
 * services.
 */
package com.bratevel.app.data;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class Consent {
    public static final String NOTE = "Без согласия подписка не проверяется и VPN не включается. Отозвать согласие можно в Настройках → Приватность.";
    public static final String SUBTITLE = "Условия сервиса и данные при работе VPN";
    public static final String TITLE = "Добро пожаловать в NOVA";
    /**
     * A fixed integer kept alongside the wording, and it is not read anywhere in this class.
     */
    public static final int VERSION = 4;
    public static final Consent INSTANCE = new Consent();
    /**
     * Six paragraphs in display order: data sent for subscription and device checks, routing, log
     * purposes, encryption and DNS, the connectivity check, and a pointer to the privacy policy.
     */
    public static final List<String> PARAGRAPHS = CollectionsKt.listOf(new String[]{"Чтобы проверить подписку и число устройств, приложение передаёт серверам NOVA ссылку подписки, идентификатор устройства, полученный из Android ID и используемый для учёта устройств в вашей подписке, модель телефона, версии Android и NOVA. Сервер хранит эти данные и историю запросов подписки: IP-адрес и время запроса.", "При включённой настройке «Российские сайты напрямую» российские сайты и IP-адреса работают напрямую; при выключенной — через выбранный VPN-маршрут. Локальная сеть, BitTorrent и пользовательские исключения сохраняют свои маршруты. Остальной интернет-трафик идёт через серверы NOVA. Серверы записывают в технические журналы ваш IP-адрес, к каким доменам или IP-адресам и портам вы подключаетесь, время соединений и идентификатор вашей подписки; объём трафика и время подключений учитываются.", "Журналы используются для работы сервиса: поиска неполадок, учёта трафика и защиты от злоупотреблений, например блокировки торрентов. Серверы NOVA арендованы у хостинг-провайдеров. На части серверов журналы пока не удаляются автоматически.", "Шифрование NOVA защищает трафик между телефоном и серверами NOVA; дальше он идёт в интернет как обычно. Трафик, который идёт напрямую, NOVA не шифрует. DNS-запросы — имена сайтов и сервисов, к которым обращаются приложения, — NOVA отправляет Яндексу (77.88.8.8) напрямую с телефона, он видит ваш IP-адрес; если Яндекс не отвечает — Cloudflare (1.1.1.1) или Google (8.8.8.8) через серверы NOVA.", "Для проверки соединения приложение обращается к Cloudflare (cloudflare.com): до подключения сервис видит ваш IP-адрес, после — адрес сервера NOVA. Список приложений для исключений остаётся на телефоне.", "Сроки хранения и удаление данных — в Политике конфиденциальности."});

    /**
     * Returns the same list instance on every call, and it is built once when the class loads.
     */
    public final List<String> getPARAGRAPHS() {
        return PARAGRAPHS;
    }

    private Consent() {
    }
}
