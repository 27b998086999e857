/*
 * Host actions on other peers. Each suspends and returns a Result whose failure is a DyteError;
 * HostControlErrorCodes has one code for each method here.
 */
package io.evbenor.core.host

import io.evbenor.core.DyteError
import io.evbenor.core.Result

interface IHostController {
    suspend fun kickPeer(peerId: String): Result<Unit, DyteError>
    suspend fun kickAll(): Result<Unit, DyteError>
    suspend fun muteAllAudio(allowUnmute: Boolean?): Result<Unit, DyteError>
    suspend fun muteAllVideo(): Result<Unit, DyteError>
    suspend fun muteAudio(peerId: String): Result<Unit, DyteError>
    suspend fun muteVideo(peerId: String): Result<Unit, DyteError>
    suspend fun pinPeer(peerId: String): Result<Unit, DyteError>
    suspend fun unpinPeer(): Result<Unit, DyteError>
}
