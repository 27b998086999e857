/*
 * Serves as the base for stage controllers: it emits stage events to listeners and also receives
 * internal lifecycle events, with every internal handler left empty here. It keeps pending access
 * requests in a list that subclasses fill, and reads the stage status from the self participant.
 * Subclasses supply viewers, and init must be called to run the event wiring.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

abstract class BaseStageController(
    private val self: DyteSelfParticipant,
    protected val scope: CoroutineScope
) : IStageController,
    InternalEvents, EventEmitter<DyteStageEventListener>() {
    /**
     * ArrayList is not synchronized, and accessRequests reads it on scope's context, so writes
     * belong on that context too.
     */
    internal val _accessRequests = arrayListOf<DyteJoinedMeetingParticipant>()
    /**
     * Blocks the caller until scope's context runs the read, then returns a copy of the list, so
     * later changes don't show through.
     */
    override val accessRequests: List<DyteJoinedMeetingParticipant>
        get() = runBlocking(scope.coroutineContext) { _accessRequests.toList() }

    abstract val viewers: List<DyteJoinedMeetingParticipant>

    /**
     * Returns the status stored on the self participant, so it always matches that object.
     */
    fun getStageStatus(): StageStatus {
        return self._stageStatus
    }

    /**
     * Event wiring happens only here, not in the constructor.
     */
    fun init() {
        setupEvents()
    }

    //region InternalEvents
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {}

    override fun onWaitlistEntryAccepted() {}

    override fun onWaitlistEntryRejected() {}

    override fun connectToRoomNode() {}

    override fun disconnectFromRoomNode() {}

    override fun connectMedia() {}

    override fun disconnectMedia() {}

    //endregion
}
