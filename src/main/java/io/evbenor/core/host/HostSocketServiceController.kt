/*
 * Sends host moderation commands (kick, mute, pin, unpin) over the socket service as
 * protobuf-encoded messages and turns the outcome into Result values. Kick methods call
 * requestResponse directly and decode the reply status. Mute methods delegate to hostControlForAll
 * or hostControlForPeer, which build a request whose mute flags come from the track kind. Pin and
 * unpin go through pinPeerInternal, which sends without awaiting a reply. Exceptions raised while
 * encoding, sending or decoding are logged and become a Failure or false rather than propagating.
 */
package io.evbenor.core.host

import io.evbenor.core.DyteError
import io.evbenor.core.HostControlErrorCodes
import io.evbenor.core.Result
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.webrtc.MediaStreamTrackKind
import media.edge.GlobalPeerPinningRequest
import media.edge.HostMediaControlForAllPeerRequest
import media.edge.HostMediaControlForAllPeerResponse
import media.edge.HostMediaControlForPeerRequest
import media.edge.HostMediaControlForPeerResponse
import media.edge.KickAllPeersResponse
import media.edge.KickPeerRequest
import media.edge.KickPeerResponse

internal class HostSocketServiceController(private val socketService: ISockratesSocketService) :
    IHostController {
  override suspend fun kickPeer(peerId: String): Result<Unit, DyteError> {
    return try {
      val request =
          KickPeerRequest(
              peer_id = peerId,
          )
      val response =
          socketService.requestResponse(
              SocketServiceUtils.MediaEvent.KICK_PEER.id, KickPeerRequest.ADAPTER.encode(request))
      // Success needs a non-null reply whose decoded status is exactly "success"; a null reply or
      // any other status gives a Failure without logging.
      if (response != null && KickPeerResponse.ADAPTER.decode(response).status == "success")
          Result.Success(Unit)
      else Result.Failure(DyteError(HostControlErrorCodes.Kick_Peer, "Failed to kick peer"))
    } catch (e: Exception) {
      DyteLogger.error("HostSocketService::kick_peer_failed::", e)
      Result.Failure(
          DyteError(
              HostControlErrorCodes.Kick_Peer,
              "HostSocketService::kick_peer_failed: and raised Exception"))
    }
  }

  override suspend fun kickAll(): Result<Unit, DyteError> {
    return try {
      // KICK_ALL carries no payload, so null is sent instead of an encoded request body.
      val response =
          socketService.requestResponse(SocketServiceUtils.MediaEvent.KICK_ALL.id, null)
      if (response != null && KickAllPeersResponse.ADAPTER.decode(response).status == "success") {
        Result.Success(Unit)
      } else Result.Failure(DyteError(HostControlErrorCodes.Kick_All))
    } catch (e: Exception) {
      DyteLogger.error("HostSocketService::kick_all_failed::", e)
      Result.Failure(
          DyteError(
              HostControlErrorCodes.Kick_All,
              "HostSocketService::kick_all_failed:: with Exception"))
    }
  }

  override suspend fun muteAllAudio(allowUnmute: Boolean?): Result<Unit, DyteError> {
    // Both a bad status and a caught exception in the helper collapse to the same Mute_All_Audio
    // error with no message, so callers cannot tell them apart.
    return if (hostControlForAll(MediaStreamTrackKind.Audio)) Result.Success(Unit)
    else Result.Failure(DyteError(HostControlErrorCodes.Mute_All_Audio))
  }

  override suspend fun muteAllVideo(): Result<Unit, DyteError> {
    return if (hostControlForAll(MediaStreamTrackKind.Video)) Result.Success(Unit)
    else Result.Failure(DyteError(HostControlErrorCodes.Mute_All_Video))
  }

  override suspend fun muteAudio(peerId: String): Result<Unit, DyteError> {
    return if (hostControlForPeer(peerId, MediaStreamTrackKind.Audio)) Result.Success(Unit)
    else Result.Failure(DyteError(HostControlErrorCodes.Mute_Audio))
  }

  override suspend fun muteVideo(peerId: String): Result<Unit, DyteError> {
    return if (hostControlForPeer(peerId, MediaStreamTrackKind.Video)) Result.Success(Unit)
    else Result.Failure(DyteError(HostControlErrorCodes.Mute_Video))
  }

  override suspend fun pinPeer(peerId: String): Result<Unit, DyteError> {
    return if (pinPeerInternal(peerId)) Result.Success(Unit)
    else Result.Failure(DyteError(HostControlErrorCodes.Pin_Peer))
  }

  override suspend fun unpinPeer(): Result<Unit, DyteError> {
    // Pinning an empty peer id clears the global pin
    return if (pinPeerInternal()) Result.Success(Unit)
    else Result.Failure(DyteError(HostControlErrorCodes.Unpin_Peer))
  }

  private suspend fun hostControlForAll(kind: MediaStreamTrackKind): Boolean {
    return try {
      // Exactly one mute flag is true for Audio or Video; for example, Video gives
      // mute_audio=false and mute_video=true. Spectator promotion is always off from this path.
      val request =
          HostMediaControlForAllPeerRequest(
              mute_audio = kind == MediaStreamTrackKind.Audio,
              mute_video = kind == MediaStreamTrackKind.Video,
              promote_all_spectators = false,
          )

      val response =
          socketService.requestResponse(
              SocketServiceUtils.MediaEvent.HOST_CONTROL_ALL_PEERS.id,
              HostMediaControlForAllPeerRequest.ADAPTER.encode(request))
      // This boolean is the value of the try block; decoding happens only after the null check, so
      // a null reply short-circuits to false.
      response != null &&
          HostMediaControlForAllPeerResponse.ADAPTER.decode(response).status == "success"
    } catch (e: Exception) {
      DyteLogger.error("HostSocketService::host_control_for_all_failed::", e)
      false
    }
  }

  private suspend fun hostControlForPeer(peerId: String, kind: MediaStreamTrackKind): Boolean {
    return try {
      // Same flag derivation as hostControlForAll, scoped to one peer id; promote_to_speaker is
      // always false here.
      val request =
          HostMediaControlForPeerRequest(
              peer_id = peerId,
              mute_audio = kind == MediaStreamTrackKind.Audio,
              mute_video = kind == MediaStreamTrackKind.Video,
              promote_to_speaker = false)

      val response =
          socketService.requestResponse(
              SocketServiceUtils.MediaEvent.HOST_CONTROL_PEER.id,
              HostMediaControlForPeerRequest.ADAPTER.encode(request))
      response != null &&
          HostMediaControlForPeerResponse.ADAPTER.decode(response).status == "success"
    } catch (e: Exception) {
      DyteLogger.error("HostSocketService::host_control_for_peer_failed::", e)
      false
    }
  }

  /**
   * The empty-string default is what unpinPeer relies on to send a pin request with no peer.
   */
  private suspend fun pinPeerInternal(peerId: String = ""): Boolean {
    return try {
      val request = GlobalPeerPinningRequest(peer_id = peerId)
      // send does not wait for a response, so returning true only means the call did not throw,
      // not that the server applied the pin.
      socketService.send(
          SocketServiceUtils.MediaEvent.GLOBAL_PIN_PEER.id,
          GlobalPeerPinningRequest.ADAPTER.encode(request))
      true
    } catch (e: Exception) {
      DyteLogger.error("HostSocketService::pin_peer_failed::", e)
      false
    }
  }
}
