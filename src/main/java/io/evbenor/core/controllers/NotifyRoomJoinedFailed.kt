package io.evbenor.core.controllers

/**
 * Invokes the failure callback at once; the body never suspends.
 */
internal suspend fun notifyRoomJoinedFailed(onRoomJoinedFailedCallback: () -> Unit) {
    onRoomJoinedFailedCallback.invoke()
}
