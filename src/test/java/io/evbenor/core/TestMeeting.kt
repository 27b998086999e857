package io.evbenor.core

import io.evbenor.core.controllers.ControllerContainer
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IEventController
import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MetaController
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.AudioDeviceType
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.network.info.HostPermissions
import io.evbenor.core.network.info.MediaPermissions
import io.evbenor.core.network.info.MiscellaneousPermissions
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PresetInfo
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.network.info.VideoPermissions
import io.evbenor.media.hive.HiveMediaClient
import io.evbenor.stubs.DeviceStandIn
import io.evbenor.stubs.MeetingServerStandIn
import kotlinx.coroutines.runBlocking
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.fail

/**
 * One stand-in meeting server on a free localhost port, and participants joined to it through
 * [ControllerContainer] as the program joins them.
 */
class TestMeeting(
    private val meetingType: DyteMeetingType = DyteMeetingType.WEBINAR,
    private val hive: Boolean = false,
) : AutoCloseable {
    /**
     * freePort closes its probe socket before it returns, and the server binds that port
     * afterwards.
     */
    val port = freePort()
    /**
     * The server starts at construction, so tests use the meeting inside use { }, and close then
     * stops it.
     */
    val server = MeetingServerStandIn(port).apply { start() }

    override fun close() = server.stop()

    /** A participant who has joined; [log] records what every listener of it received. */
    fun join(
        name: String,
        host: Boolean = false,
        stageAccess: DyteMediaPermission = if (host) DyteMediaPermission.ALLOWED else DyteMediaPermission.CAN_REQUEST,
        canPublish: Boolean = true,
        grants: Set<PermissionType> = PermissionType.entries.toSet(),
        plugins: Map<String, String> = emptyMap(),
        hiveClient: HiveMediaClient = HiveMediaClient(),
    ): Participant {
        val participant = participant(name, host, stageAccess, canPublish, grants, plugins, hiveClient, port)
        // Both callbacks append to the log, but only "joined" is awaited, so a failed join shows
        // up as eventually's timeout after five seconds.
        runBlocking { participant.container.joinRoom({ participant.log += "joined" }, { participant.log += "joinFailed" }) }
        eventually { "joined" in participant.log }
        return participant
    }

    fun participant(
        name: String,
        host: Boolean = false,
        stageAccess: DyteMediaPermission = DyteMediaPermission.CAN_REQUEST,
        canPublish: Boolean = true,
        grants: Set<PermissionType> = PermissionType.entries.toSet(),
        plugins: Map<String, String> = emptyMap(),
        hiveClient: HiveMediaClient = HiveMediaClient(),
        serverPort: Int = port,
    ): Participant {
        // The host flag grants nothing but canAcceptRequests. stageAccess is set for video, media
        // and miscellaneous alike, and canPublish fills both of the first two media arguments.
        val permissions = SelfPermissions(
            media = MediaPermissions(canPublish, canPublish, VideoPermissions(stageAccess), stageAccess),
            host = HostPermissions(canAcceptRequests = host),
            miscellaneous = MiscellaneousPermissions(stageEnabled = true, stageAccess = stageAccess),
        )
        // All three endpoints point at the same port, matching the server's /room-node and
        // /socket-service routes and its HTTP base.
        val meta = MetaController(
            "$name-peer", "room", "token", "org", "meeting", "uuid", hive, meetingType,
            MeetingConfig("ws://127.0.0.1:$serverPort/room-node", "ws://127.0.0.1:$serverPort/socket-service", "http://127.0.0.1:$serverPort"),
        )
        val devices = DeviceStandIn(
            listOf(DyteAudioDevice("mic", AudioDeviceType.SPEAKER)),
            listOf(DyteVideoDevice("front", VideoDeviceType.FRONT), DyteVideoDevice("rear", VideoDeviceType.REAR)),
        )
        // Copy-on-write, so callbacks can append while the test thread reads or polls the log.
        val log = CopyOnWriteArrayList<String>()
        val notifier = recorder<IEventController>("plugins", log)
        val info = ParticipantInfo("$name-user", name, presetInfo = PresetInfo(name, permissions))
        // devices is passed twice, filling both the media-utilities argument and the
        // video-utilities argument.
        val container = ControllerContainer(meta, info, grants, devices, devices, notifier, plugins, hiveClient)
        // The listeners are attached before joining, so callbacks fired during the join are
        // recorded too.
        container.selfController.addListener(recorder<DyteSelfEventsListener>("self", log))
        container.stageController.addListener(recorder<DyteStageEventListener>("stage", log))
        return Participant(container, devices, log)
    }
}

class Participant(val container: ControllerContainer, val devices: DeviceStandIn, val log: MutableList<String>) {
    /**
     * These getters read the container on every call, so they reflect the current state rather
     * than a copy taken at creation.
     */
    val peerId get() = container.metaController.getPeerId()
    val self get() = container.selfController.selfParticipant
    val stage get() = container.stageController
    /**
     * Throws NoSuchElementException when the peer is not in the joined list; eventually does not
     * catch it, so callers first wait with knows.
     */
    fun remote(peerId: String) = container.participantController.joinedParticipants.first { it.id == peerId }
}

fun freePort() = ServerSocket(0).use { it.localPort }

/** A listener of type [T] adding "prefix.callback(args)" to [log] for each call; participants appear as their ids. */
inline fun <reified T> recorder(prefix: String, log: MutableList<String>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            "toString" -> prefix
            else -> {
                // For example, onPresentRequestAdded with a participant whose id is p1 logs
                // "stage.onPresentRequestAdded(p1)", and a callback without arguments receives
                // null args, logged as "stage.onRemovedFromStage()".
                log += "$prefix.${method.name}(${args.orEmpty().joinToString { describe(it) }})"
                // A Boolean callback gets false because null cannot be unboxed to the primitive
                // type; every other callback gets null.
                if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        }
    } as T

/**
 * Recurses into lists, so a list of two participants with ids a and b becomes "[a, b]".
 */
fun describe(value: Any?): String = when (value) {
    is DyteJoinedMeetingParticipant -> value.id
    is List<*> -> value.map(::describe).toString()
    else -> value.toString()
}

/** Waits up to five seconds for [condition]. */
fun eventually(condition: () -> Boolean) {
    // The condition is tried before the deadline is checked, so a condition that is already true
    // returns without sleeping. Polling every 20 ms gives about 250 tries before the test fails.
    val end = System.currentTimeMillis() + 5_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met in time")
        Thread.sleep(20)
    }
}

/** Waits for [entry] in [log]. */
fun MutableList<String>.await(entry: String) = try {
    eventually { entry in this }
} catch (e: AssertionError) {
    // Replaces eventually's generic failure with a message showing the missing entry and the whole
    // log.
    fail("'$entry' not in $this")
}
