/*
 * Keeps the meeting's plugins indexed by id, along with the subset active on this device. The
 * abstract methods talk to the room. The protected helpers enable or disable one plugin locally,
 * update the active map and fire the matching event. The init block points every plugin back at
 * this controller, so a plugin can reach it as soon as the controller exists. onCleared must run
 * at teardown to disable whatever is still active.
 */
package io.evbenor.core.plugins

import io.evbenor.core.Result
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IEventController
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The meeting's plugins: which are active locally, and the messages between each plugin and the room.
 */
abstract class PluginsController(
    protected val scope: CoroutineScope,
    protected val selfPluginPermissions: PluginPermissions,
    protected val pluginsInternalRoomJoinListenerStore: PluginsInternalRoomJoinListenerStore,
    private val flutterNotifier: IEventController,
    plugins: List<DytePlugin>,
) {
    protected val logger = DyteLogger
    /**
     * Built once from the constructor list; with duplicate ids the later plugin replaces the
     * earlier one, and ids outside the list are never found later.
     */
    private val allPlugins: Map<String, DytePlugin> = plugins.associateBy { it.id }
    protected val _activePlugins = ConcurrentHashMap<String, DytePlugin>()

    /**
     * Returns a copy, so callers may iterate while plugins are enabled or disabled; the order
     * follows the concurrent map, not the order of enabling.
     */
    val activePlugins: List<DytePlugin>
        get() = _activePlugins.values.toList()

    init {
        plugins.forEach { it.pluginsController = this }
    }

    abstract suspend fun onPluginMessage(pluginId: String, pluginMessage: PluginMessage)

    abstract suspend fun loadActivePlugins()

    abstract suspend fun addPlugin(pluginId: String, staggered: Boolean): Result<Unit, Exception>

    abstract suspend fun removePlugin(pluginId: String): Result<Unit, Exception>

    protected suspend fun enablePluginLocallyAndNotify(pluginId: String, enabledPeerId: String) {
        val plugin = allPlugins[pluginId] ?: return logger.warn("PluginsController::unknown plugin $pluginId")
        // Only a Result.Success marks the plugin active and fires OnPluginActivated; any other
        // result leaves the map and listeners untouched.
        if (plugin.pluginModel.enableLocal(enabledPeerId) is Result.Success) {
            _activePlugins[pluginId] = plugin
            flutterNotifier.triggerEvent(DyteEventType.OnPluginActivated)
        }
    }

    protected fun disablePluginLocallyAndNotify(pluginId: String) {
        val plugin = allPlugins[pluginId] ?: return logger.warn("PluginsController::unknown plugin $pluginId")
        plugin.pluginModel.disableLocal()
        _activePlugins.remove(pluginId)
        flutterNotifier.triggerEvent(DyteEventType.OnPluginDeactivated)
    }

    /** Hands one event to the plugin's view; a plugin that is not known is skipped. */
    protected fun submitEventToPlugin(pluginId: String, pluginEvent: JsonObject) {
        allPlugins[pluginId]?.onPluginEvent?.invoke(pluginEvent)
    }

    open suspend fun onCleared() {
        // ConcurrentHashMap allows iterating the keys while each call removes its entry.
        _activePlugins.keys.forEach { disablePluginLocallyAndNotify(it) }
    }
}

data class PluginMessage(val message: JsonObject)

/**
 * Holds the one listener that loads the room's active plugins once the room is joined.
 */
class PluginsInternalRoomJoinListenerStore {
    /**
     * One slot: a second addListener replaces the first, and onRoomJoined does nothing while the
     * slot is empty.
     */
    private var listener: PluginsController? = null

    fun addListener(listener: PluginsController) {
        this.listener = listener
    }

    fun removeListener() {
        listener = null
    }

    suspend fun onRoomJoined() {
        listener?.loadActivePlugins()
    }
}
