/*
 * Contract for the HTTP API and the shape of a plugin authorization answer,
 * {"data":{"token":"..."}}.
 */
package io.evbenor.core.network

import kotlinx.serialization.Serializable

interface IApiClient {
    suspend fun authorizePlugin(pluginId: String): PluginAuthorizationResponse
}

@Serializable
data class PluginAuthorizationResponse(val data: PluginAuthorization)

@Serializable
data class PluginAuthorization(val token: String)
