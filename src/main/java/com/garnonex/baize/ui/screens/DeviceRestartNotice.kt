/*
 * Shows a muted, body-size note that the device will restart briefly and needs steady power and
 * network, callable only inside a Column.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi

@Composable
internal fun ColumnScope.DeviceRestartNotice(){
    Text("设备会短暂重启，请保持供电和网络稳定。", fontSize = BaizeUi.body, color = secondaryMuted)
}
