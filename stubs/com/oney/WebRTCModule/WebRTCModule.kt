// Stands in for react-native-webrtc's WebRTCModule, with the local tracks (pcId -1).
package com.oney.WebRTCModule

import livekit.org.webrtc.MediaStreamTrack

class WebRTCModule(private val localTracks: Map<String, MediaStreamTrack>) {
  fun getTrack(pcId: Int, trackId: String): MediaStreamTrack? = localTracks[trackId]
}
