/*
 * Loads cached configs for the graph's subscription URL, passing Long.MAX_VALUE as the second
 * argument.
 */
package com.bratevel.app.ui

/** Загружает кэш конфигурации для текущей подписки. */
internal class ConfigCacheLoader(private val viewModel: AppViewModel) {
    suspend operator fun invoke() = viewModel.graph.configs.loadCache(viewModel.graph.subscriptionUrl, Long.MAX_VALUE)
}
