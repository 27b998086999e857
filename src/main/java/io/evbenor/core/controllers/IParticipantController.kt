package io.evbenor.core.controllers

internal interface IParticipantController {
    /** Tells the listeners the grid changed after a peer joined through the hive media path. */
    fun refreshGridParticipantsHive()
}
