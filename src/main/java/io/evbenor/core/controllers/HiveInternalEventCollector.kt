/*
 * Collects internal Hive events and acts only on "reconnect_transport", asking the controller to
 * reconnect the carried HiveTransport; other names are ignored.
 */
package io.evbenor.core.controllers

import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveTransport

import kotlinx.coroutines.flow.FlowCollector

internal class HiveInternalEventCollector(private val controller: HiveController) :
    FlowCollector<HiveEmitData> {
    override suspend fun emit(value: HiveEmitData) {
        when (value.eventName) {
            "reconnect_transport" -> {
                // This cast sits outside the try, so data of another type throws out of emit.
                val transport = value.data as HiveTransport
                try {
                    controller.reconnectTransport(transport)
                    controller.logger.info("HiveController: Transport reconnected ${transport.id}")
                } catch (ex: Exception) {
                    // Reconnect failures are logged and not rethrown, so collection continues.
                    controller.logger.info("HiveController: Error on reconnecting transports: $ex")
                }
            }
            else -> {}
        }
    }
}
