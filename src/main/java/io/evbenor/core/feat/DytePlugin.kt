/*
 * Pairs a plugin's id with its model and reads isActive live from the model. sendMessage forwards
 * to the plugins controller once one is attached and does nothing while pluginsController is null.
 */
package io.evbenor.core.feat

import io.evbenor.core.plugins.PluginMessage
import io.evbenor.core.plugins.PluginModel
import io.evbenor.core.plugins.PluginsController
import kotlinx.serialization.json.JsonObject

/**
 * One plugin of the meeting. Its view receives events through [onPluginEvent] and sends its
 * messages with [sendMessage].
 */
class DytePlugin(val id: String, val pluginModel: PluginModel) {
    internal var pluginsController: PluginsController? = null

    var onPluginEvent: ((JsonObject) -> Unit)? = null

    val isActive: Boolean
        get() = pluginModel.active

    suspend fun sendMessage(message: JsonObject) {
        pluginsController?.onPluginMessage(id, PluginMessage(message))
    }
}
