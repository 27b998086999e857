package io.evbenor.core.controllers

/**
 * Invokes the callback at once; the body itself never suspends.
 */
internal suspend fun notifyRoomJoined(onRoomJoinedCallback: () -> Unit) {
    onRoomJoinedCallback.invoke()
}
