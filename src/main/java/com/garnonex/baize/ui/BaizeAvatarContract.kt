/*
 * Builds JavaScript strings that call window.BaizeAvatar only when it exists; configure maps Zijiu
 * to 'zijiu' and any other visual to 'baize'.
 */
package com.garnonex.baize.ui

/** Compose 与 WebView 共享的无变量 JavaScript，只提供状态与动作，不携带用户输入。 */
internal fun baizeAvatarConfiguration(
    theme: BaizeAvatarTheme,
    active: Boolean,
    reducedMotion: Boolean,
    kind: CompanionVisual = CompanionVisual.Baize
): String = "window.BaizeAvatar?.configure({kind:'${if (kind == CompanionVisual.Zijiu) "zijiu" else "baize"}',theme:'${theme.wireValue}',active:$active,reducedMotion:$reducedMotion});"

/**
 * Emits interact('happy') for Happy.
 */
fun baizeAvatarInteraction(interaction: BaizeAvatarInteraction): String =
    "window.BaizeAvatar?.interact('${interaction.wireValue}');"
