package com.garnonex.baize.data

enum class EyeAssetsUpdateState {
    QUEUED_OFFLINE,
    CHECK_QUEUED,
    CHECKING,
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    PROCESSING,
    DOWNLOADING,
    UNCONFIRMED,
    FAILED;

    /**
     * Only these states mean a check is still running and worth polling again.
     */
    val isPending: Boolean
        get() = this == CHECK_QUEUED || this == CHECKING || this == PROCESSING || this == DOWNLOADING
}
