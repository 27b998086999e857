/*
 * Stage states for self and peers, with their mapping from the socket model's
 * WebSocketStageStatus.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatus

enum class StageStatus {
    ON_STAGE,
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
    REJECTED_TO_JOIN_STAGE;

    companion object {
        /**
         * The when has no else, so WebSocketStageStatus has exactly these four values, and none of
         * them maps to REJECTED_TO_JOIN_STAGE.
         */
        fun fromWebsocketStageStatus(stageStatus: WebSocketStageStatus): StageStatus = when (stageStatus) {
            WebSocketStageStatus.ON_STAGE -> ON_STAGE
            WebSocketStageStatus.OFF_STAGE -> OFF_STAGE
            WebSocketStageStatus.REQUESTED_TO_JOIN_STAGE -> REQUESTED_TO_JOIN_STAGE
            WebSocketStageStatus.ACCEPTED_TO_JOIN_STAGE -> ACCEPTED_TO_JOIN_STAGE
        }
    }
}
