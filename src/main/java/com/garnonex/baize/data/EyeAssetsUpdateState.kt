package com.garnonex.baize.data

enum class EyeAssetsUpdateState {
    QUEUED_OFFLINE,
    CHECK_QUEUED,
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    PROCESSING,
    UNCONFIRMED,
    FAILED;

    /**
     * Only these two states mean a check is still running and worth polling again.
     */
    val isPending: Boolean
        get() = this == CHECK_QUEUED || this == PROCESSING
}
