/*
 * Connects an Android SeekBar to an integer range. The setup function stores the value in the bar
 * as an offset from range.first and installs the listener, which adds range.first back to report
 * values.
 */
package com.garnonex.baize.ui.screens

import android.widget.SeekBar

class SettingsValueSliderListener(
    private val enabled: Boolean,
    private val onValueChange: (Int) -> Unit,
    private val range: IntRange,
    private val onValueChangeFinished: () -> Unit,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // For range 5..20 and progress 3, onValueChange receives 8. Changes made in code rather
        // than by the user are ignored.
        if (fromUser && enabled) onValueChange(range.first + progress)
    }

    override fun onStartTrackingTouch(bar: SeekBar) = Unit
    override fun onStopTrackingTouch(bar: SeekBar) = onValueChangeFinished()
}

/** Shows a value of range on an Android SeekBar, whose progress counts from range.first, and listens to it. */
internal fun detailScreensLambda8(
    enabled: Boolean,
    range: IntRange,
    value: Int?,
    onValueChange: (Int) -> Unit,
    onValueChangeFinished: () -> Unit,
    bar: SeekBar?,
) {
    // A null bar makes the call do nothing.
    bar ?: return
    bar.isEnabled = enabled
    bar.max = range.last - range.first
    // A null value puts the thumb at progress 0, which stands for range.first.
    bar.progress = (value ?: range.first) - range.first
    bar.setOnSeekBarChangeListener(SettingsValueSliderListener(enabled, onValueChange, range, onValueChangeFinished))
}
