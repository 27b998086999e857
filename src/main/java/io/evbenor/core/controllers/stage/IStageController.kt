/*
 * Stage actions: requesting or withdrawing access, granting, denying or kicking by peer id or all
 * at once, and joining or leaving, with the current access requests.
 */
package io.evbenor.core.controllers.stage

import io.evbenor.core.models.DyteJoinedMeetingParticipant

interface IStageController {
    val accessRequests: List<DyteJoinedMeetingParticipant>

    fun setupEvents()

    suspend fun requestAccess()
    suspend fun cancelRequestAccess()
    suspend fun grantAccess(id: String)
    suspend fun grantAccessAll()
    suspend fun denyAccess(id: String)
    suspend fun denyAccessAll()
    suspend fun join()
    suspend fun leave()
    suspend fun kick(id: String)
}
