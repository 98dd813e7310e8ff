/*
 * Enumerates the outcomes a new-user task action can yield, each carrying a snake_case wireId
 * alongside its enum name.
 */
package com.garnonex.baize.ui

internal enum class NewUserTaskActionOutcome(val wireId: String) {
    BindingFlowOpened("binding_flow_opened"),
    CurrentBaizeVisible("current_baize_visible"),
    ProgressReloaded("progress_reloaded"),
    CurrentDeviceDialoguesVisible("current_device_dialogues_visible"),
    CurrentDeviceDiariesVisible("current_device_diaries_visible")
}
