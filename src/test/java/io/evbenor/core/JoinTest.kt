/*
 * Checks that joining a room reports success to both the internal event listeners and the success
 * callback, and that the joiner sees the peers already in the room while the host sees the joiner.
 * A participant pointed at a port with nothing listening must report only the failure callback.
 */
package io.evbenor.core

import io.evbenor.core.events.InternalEvents
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JoinTest {
    @Test
    fun `joining tells the internal listeners and the callback, an unreachable server fails`() = TestMeeting().use { meeting ->
        val host = meeting.join("host", host = true)
        val viewer = meeting.participant("viewer")
        val internal = CopyOnWriteArrayList<String>()
        viewer.container.internalEventsEmitter.addListener(recorder<InternalEvents>("internal", internal))
        // The callbacks only append to the log, so the first "join" entry shows which of the two
        // ran.
        runBlocking { viewer.container.joinRoom({ viewer.log += "joined" }, { viewer.log += "joinFailed" }) }
        assertEquals("joined", viewer.log.first { it.startsWith("join") })
        // Exactly one internal event fires on joining, and it is onRoomJoined.
        assertTrue(internal.single().startsWith("internal.onRoomJoined("))
        assertEquals(listOf(host.peerId), viewer.container.participantController.joinedParticipants.map { it.id })
        eventually { host.container.participantController.joinedParticipants.any { it.id == viewer.peerId } }

        // Pointed at a free port, the join cannot reach any server.
        val lost = meeting.participant("lost", serverPort = freePort())
        runBlocking { lost.container.joinRoom({ lost.log += "joined" }, { lost.log += "joinFailed" }) }
        assertEquals(listOf("joinFailed"), lost.log.filter { it.startsWith("join") })
    }
}
