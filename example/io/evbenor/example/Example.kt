/*
 * Runs a scripted two-person webinar against a local MeetingServerStandIn. It picks a free port,
 * starts the server and builds a joined ControllerContainer for a host and for a viewer through
 * join. It then drives a stage request, grant, stage join, unmute, host mute and plugin
 * activation, in that order. A fixed pause follows each step so the sockets can deliver its events
 * to both containers. The output is what PrintingEventController and the listeners added in join
 * print, plus the printed results of muteAudio and addPlugin.
 */
package io.evbenor.example

import io.evbenor.core.controllers.ControllerContainer
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IEventController
import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MetaController
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.HostPermissions
import io.evbenor.core.network.info.MediaPermissions
import io.evbenor.core.network.info.MiscellaneousPermissions
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PresetInfo
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.network.info.VideoPermissions
import io.evbenor.stubs.DeviceStandIn
import io.evbenor.stubs.MeetingServerStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.net.ServerSocket
import kotlin.system.exitProcess

/**
 * Starts the stand-in meeting server, joins a host and a viewer to one webinar, and runs a few jobs
 * across them, printing what each participant's listeners receive.
 */
fun main(): Unit = runBlocking {
    // Port 0 makes the OS assign a free port, and use closes the socket at once so
    // MeetingServerStandIn can bind that number.
    val port = ServerSocket(0).use { it.localPort }
    val server = MeetingServerStandIn(port).apply { start() }
    // The host may accept requests and is allowed on stage, but the viewer may only request the
    // stage, so the viewer needs the host's grant below before it can join.
    val host = join(port, "host", "Hannah", canAcceptRequests = true, stageAccess = DyteMediaPermission.ALLOWED)
    val viewer = join(port, "viewer", "Victor", canAcceptRequests = false, stageAccess = DyteMediaPermission.CAN_REQUEST)

    println("-- viewer requests the stage")
    viewer.stageController.requestAccess()
    // A call returns before the other container hears of it, because events arrive over sockets on
    // each container's own scope. Each STEP pause gives that time before the next step depends on
    // it.
    delay(STEP)
    println("-- host grants it")
    host.stageController.grantAccess(viewer.metaController.getPeerId())
    delay(STEP)
    println("-- viewer joins the stage and unmutes")
    viewer.stageController.join()
    delay(STEP)
    viewer.selfController.enableAudio()
    delay(STEP)
    println("-- host mutes the viewer: ${host.hostController.muteAudio(viewer.metaController.getPeerId())}")
    delay(STEP)
    println("-- host adds a plugin: ${host.pluginsController.addPlugin("whiteboard", staggered = false)}")
    delay(STEP)
    println("-- active plugins: host ${host.pluginsController.activePlugins.map { it.id }}, viewer ${viewer.pluginsController.activePlugins.map { it.id }}")
    server.stop()
    exitProcess(0)
}

/**
 * Pause between scripted steps, in milliseconds; it is a wait, not a completion signal.
 */
private const val STEP = 400L

/**
 * Peer id becomes "<id>-peer" and auth token "token-<id>", and all three URLs point at the local
 * server on port. stageAccess sets the video, audio and stage permissions alike, so one value
 * decides whether the participant may join the stage or must ask. A failed join is only printed,
 * and the container is returned either way.
 */
private suspend fun join(
    port: Int,
    id: String,
    name: String,
    canAcceptRequests: Boolean,
    stageAccess: DyteMediaPermission,
): ControllerContainer {
    val permissions = SelfPermissions(
        media = MediaPermissions(canPublishAudio = true, canPublishVideo = false, video = VideoPermissions(stageAccess), audioPermission = stageAccess),
        host = HostPermissions(canAcceptRequests),
        miscellaneous = MiscellaneousPermissions(stageEnabled = true, stageAccess = stageAccess),
    )
    // isHive is false, so the container runs its stage over the room node and builds a
    // MediaSoupController, not a HiveController.
    val meta = MetaController(
        "$id-peer", "demo-room", "token-$id", "org", "meeting", "room-uuid", false, DyteMeetingType.WEBINAR,
        MeetingConfig("ws://127.0.0.1:$port/room-node", "ws://127.0.0.1:$port/socket-service", "http://127.0.0.1:$port"),
    )
    // Only MICROPHONE is granted and videoUtils is null. The whiteboard plugin's view URL is the
    // local server's root, which is the plugin the host activates later.
    val container = ControllerContainer(
        meta,
        ParticipantInfo(id, name, presetInfo = PresetInfo(id, permissions)),
        setOf(PermissionType.MICROPHONE),
        DeviceStandIn(emptyList(), emptyList()),
        null,
        PrintingEventController(name),
        pluginBaseUrls = mapOf("whiteboard" to "http://127.0.0.1:$port/"),
    )
    // Listeners are added before joinRoom so nothing emitted during the join is missed.
    container.selfController.addListener(object : DyteSelfEventsListener {
        override fun onAudioUpdate(enabled: Boolean) = println("$name: self audio enabled=$enabled")
        override fun onStageStatusUpdated(stageStatus: StageStatus) = println("$name: self stage status $stageStatus")
        override fun onMicrophonePermissionMissing() = println("$name: microphone permission missing")
    })
    container.stageController.addListener(object : DyteStageEventListener {
        override fun onPresentRequestAdded(participant: DyteJoinedMeetingParticipant) = println("$name: stage request from $participant")
        override fun onPresentRequestReceived() = println("$name: stage request granted")
        override fun onPresentRequestAccepted(participant: DyteJoinedMeetingParticipant) = println("$name: $participant accepted to the stage")
        override fun onParticipantStartedPresenting(participant: DyteJoinedMeetingParticipant) = println("$name: $participant is presenting")
    })
    // joinRoom suspends until the join has succeeded or failed, so the two participants join one
    // after the other.
    container.joinRoom({ println("$name: joined") }, { println("$name: join failed") })
    return container
}

/**
 * Implements IEventController only to print what triggerEvent receives; every add and remove of a
 * listener is ignored.
 */
private class PrintingEventController(private val name: String) : IEventController {
    override fun addRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {}
    override fun removeRoomEventListener(roomEventsListener: DyteMeetingRoomEventsListener) {}
    override fun addLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {}
    override fun removeLiveStreamEventListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {}
    override fun addWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener) {}
    override fun removeWaitlistEventListener(waitlistEventsListener: DyteWaitlistEventsListener) {}
    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {}
    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {}
    override fun dispose() {}
    override fun triggerEvent(eventType: DyteEventType) = println("$name: $eventType")
}
