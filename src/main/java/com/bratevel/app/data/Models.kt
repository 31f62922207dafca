/*
 * Holds the app-wide JSON instance, built once at class load from Json.Default with the builder
 * flags below.
 */
package com.bratevel.app.data

import kotlinx.serialization.json.Json

val rumiJson: Json = Json(Json.Default) {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    prettyPrint = true
}
