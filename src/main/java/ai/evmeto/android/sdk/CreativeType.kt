package ai.evmeto.android.sdk

/** Creative types with the values used in ad requests. */
enum class CreativeType(internal val contractValue: Int) {
    CUSTOM(6),
    IMAGE(1),
    VIDEO(2),
    H5(3),
    H5_ZIP(5),
    AUDIO(4),
    ;

    companion object {
        /**
         * Keeps declaration order, not contractValue order, so CUSTOM (6) comes first.
         */
        internal val ALL: List<CreativeType> = entries
    }
}
