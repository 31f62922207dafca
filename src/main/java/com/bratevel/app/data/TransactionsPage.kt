package com.bratevel.app.data

import kotlinx.serialization.Serializable

/** A page of transactions plus pagination info. */
@Serializable
data class TransactionsPage(
    val items: List<TransactionDto> = emptyList(),
    val page: Int = 1,
    val pages: Int = 1,
)
