/*
 * Tracks whether one plugin is enabled locally, and holds its auth token, load URL and enabler
 * once activation succeeds. enableLocal asks the API to authorize the plugin, builds a load URL
 * and records the state; disableLocal clears it. All four public properties change only through
 * these two methods. Authorization errors are returned as Result.Failure instead of being thrown.
 */
package io.evbenor.core.plugins

import io.evbenor.core.Result
import io.evbenor.core.network.IApiClient
import io.evbenor.core.observability.DyteLogger
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.path
import io.ktor.http.set

class PluginModel(
    private val id: String,
    private val baseUrl: String,
    private val dyteBaseUrl: String,
    private val pluginsApi: IApiClient
) {
    var enabledBy: String? = null
        private set
    var authToken: String? = null
        private set
    var urlToLoad: String? = null
        private set
    var active: Boolean = false
        private set
    private val logger = DyteLogger

    /**
     * Returns success at once when already active, so no second authorization call is made and an
     * earlier enabledBy is kept.
     */
    suspend fun enableLocal(enabledBy: String): Result<Unit, Exception> {
        if (active) {
            logger.info("PluginModel::enableLocal::success already active")
            return Result.Success(Unit)
        }
        return try {
            val response = pluginsApi.authorizePlugin(id)
            val pluginAuthToken = response.data.token
            // The scheme comes from baseUrl, while the host and explicit port come from
            // dyteBaseUrl; the path becomes /plugins/<id>, with the token as the authToken query
            // parameter.
            val pluginUrl = URLBuilder(baseUrl).apply {
                set {
                    host = Url(dyteBaseUrl).host
                    port = Url(dyteBaseUrl).specifiedPort
                    path("/plugins/${id}")
                    parameters.append("authToken", pluginAuthToken)
                }
            }

            // The plugin may have been activated while authorization was in flight
            if (!active) {
                this@PluginModel.authToken = pluginAuthToken
                this@PluginModel.urlToLoad = pluginUrl.buildString()
                this@PluginModel.enabledBy = enabledBy
                active = true
            }

            logger.info("PluginModel::enableLocal::success")
            Result.Success(Unit)
        } catch (e: Exception) {
            logger.error("PluginModel::enableLocal::failure", e)
            Result.Failure(e)
        }
    }

    /**
     * Logs and returns success even when already inactive, so repeated calls are harmless.
     */
    fun disableLocal(): Result<Unit, Exception> {
        if (active) {
            enabledBy = null
            authToken = null
            urlToLoad = null
            active = false
        }
        logger.info("PluginModel::disableLocal::success")
        return Result.Success(Unit)
    }
}
