/*
 * Makes authenticated POST calls on one CIO client kept for the object's life. authorizePlugin
 * posts to the plugin's authorize path with the bearer token. It throws IllegalStateException from
 * check when the status is not 2xx, and otherwise decodes {"data":{"token":...}} with the given
 * Json.
 */
package io.evbenor.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * The HTTP API at [baseUrl], authorised by the meeting's auth token.
 */
class ApiClient(
    private val baseUrl: String,
    private val authToken: String,
    private val json: Json,
) : IApiClient {
    private val client = HttpClient(CIO)

    override suspend fun authorizePlugin(pluginId: String): PluginAuthorizationResponse {
        val response = client.post("$baseUrl/plugins/$pluginId/authorize") { bearerAuth(authToken) }
        val body = response.bodyAsText()
        check(response.status.isSuccess()) { "authorizePlugin $pluginId failed: ${response.status}" }
        return json.decodeFromString(PluginAuthorizationResponse.serializer(), body)
    }
}
