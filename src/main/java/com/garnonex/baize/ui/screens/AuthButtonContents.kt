/*
 * Ready-made button contents for the sign-in screens, written as RowScope lambdas so each button
 * lays them out in its own row, all in deepBlue.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garnonex.baize.ui.theme.deepBlue

/**
 * The arrow has no content description because the "返回" (back) label beside it already names the
 * action for accessibility.
 */
internal val authBackButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = deepBlue
    )
    Text("返回", color = deepBlue)
}
internal val forgotPasswordButtonContent: @Composable RowScope.() -> Unit = {
    Text("忘记密码？", color = deepBlue)
}
