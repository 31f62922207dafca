/*
 * Carries a TelegramLoginFailure reason and an optional claimedState, and builds the user-facing
 * Russian message from the reason when the exception is constructed.
 */
package com.bratevel.app.data

class TelegramLoginException(
    val reason: TelegramLoginFailure,
    val claimedState: String? = null,
) : Exception(messageFor(reason)) {
    /**
     * messageFor lives in the companion because it is called in the superclass constructor
     * argument, before any instance exists.
     */
    companion object {
        /**
         * The when is an expression with no else branch, so adding a value to TelegramLoginFailure
         * breaks compilation until it gets a message here.
         */
        private fun messageFor(reason: TelegramLoginFailure): String = when (reason) {
            TelegramLoginFailure.CANCELLED -> "Вход через Telegram отменён"
            TelegramLoginFailure.PROVIDER_REJECTED ->
                "Telegram не подтвердил вход. Попробуйте ещё раз"
            TelegramLoginFailure.DISABLED -> "Вход через Telegram пока не включён"
            TelegramLoginFailure.CONFIGURATION ->
                "Настройки входа Telegram изменились. Попробуйте другой способ"
            // CALLBACK and STATE_MISMATCH share one text, as do RESPONSE and TOKEN further down,
            // so code that must tell them apart has to read reason rather than message.
            TelegramLoginFailure.CALLBACK, TelegramLoginFailure.STATE_MISMATCH ->
                "Ссылка не соответствует текущему входу"
            TelegramLoginFailure.EXPIRED -> "Время входа истекло. Начните вход заново"
            TelegramLoginFailure.IDENTITY_CHANGED ->
                "Аккаунт или подписка изменились. Начните вход заново"
            TelegramLoginFailure.NO_PENDING -> "Начните вход через Telegram в приложении"
            TelegramLoginFailure.STORAGE -> "Не удалось безопасно сохранить попытку входа"
            TelegramLoginFailure.RESPONSE, TelegramLoginFailure.TOKEN ->
                "Telegram вернул неподходящий ответ. Начните вход заново"
            TelegramLoginFailure.NETWORK ->
                "Не удалось связаться с Telegram. Начните вход заново"
            TelegramLoginFailure.ALREADY_CLAIMED ->
                "Этот вход уже обрабатывается. При прерывании начните новый"
        }
    }
}
