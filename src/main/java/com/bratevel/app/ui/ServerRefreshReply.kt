/*
 * The answer to one server-list refresh asked for by the home page: the page's request id and
 * "success" or "error".
 */
package com.bratevel.app.ui

data class ServerRefreshReply(val id: String, val result: String)
