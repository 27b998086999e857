/*
 * The three server URLs a container connects to, and the plugin events an IEventController
 * receives.
 */
package io.evbenor.core.controllers

/**
 * Where the meeting's servers are: the room node and socket service WebSockets and the HTTP API.
 */
data class MeetingConfig(
    val roomNodeUrl: String,
    val socketServiceUrl: String,
    val apiBaseUrl: String,
)

/**
 * What [IEventController.triggerEvent] is told.
 */
enum class DyteEventType {
    OnPluginActivated,
    OnPluginDeactivated,
}
