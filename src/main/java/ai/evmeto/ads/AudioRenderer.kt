package ai.evmeto.ads

/** A renderer with sound (the video creative): the hosts' mute buttons read and set its state. */
internal interface AudioRenderer {
    val muted: Boolean
    fun setMuted(muted: Boolean)
}
