/*
 * Lists the reasons the server may give no usable configuration. Each reason carries a fixed
 * Russian message for the user, exposed through `getText`, and `getEntries` returns them in
 * declaration order.
 */
package com.bratevel.app.vpn;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum StubReason {

    DEVICE_LIMIT("На подписке уже максимум устройств. Отключите лишнее устройство в Telegram-боте или личном кабинете Acme."),

    EXPIRED("Срок подписки закончился."),

    TRAFFIC("Трафик закончился."),

    DISABLED("Подписка отключена. Напишите в поддержку."),

    NO_HWID("Сервер не распознал устройство. Обновите приложение."),

    NO_HOSTS("Серверов для вашей подписки пока нет. Напишите в поддержку."),

    UNKNOWN("Сервер не выдал конфигурацию. Попробуйте позже.");

    private final String text;

    /**
     * Built once from `values()` and returned as the same object on every `getEntries` call.
     */
    private static final EnumEntries<StubReason> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<StubReason> getEntries() {
        return ENTRIES;
    }

    StubReason(String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }
}
