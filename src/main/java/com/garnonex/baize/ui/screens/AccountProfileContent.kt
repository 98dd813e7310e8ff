/*
 * Renders a profile editor: a large avatar preview, a button that opens an image picker, and a row
 * of default-style avatars that behave as radio buttons. All editable values live in MutableState
 * holders supplied by the caller, so reading them here recomposes the UI when they change, and
 * clicks write straight back into them. The busy flag disables both the picker button and the
 * style options.
 */
package com.garnonex.baize.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garnonex.baize.data.AccountProfile
import com.garnonex.baize.ui.secondaryDeepBlue

internal class AccountProfileContent(
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val busy: Boolean,
    private val name: MutableState<String>,
    private val avatar: MutableState<String?>,
    private val style: MutableState<String>,
    private val processingPhoto: MutableState<Boolean>,
) {
    /**
     * The invoke operator lets a caller render this as instance(), with the constructor holding
     * the state to read and write.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The preview combines the current name, avatar and style, so it redraws when any of
            // the three changes.
            AccountAvatar(AccountProfile(name.value, avatar.value, style.value), Modifier.size(90.dp))
            TextButton(onClick = { photoPicker.launch("image/*") }, enabled = !busy) { AccountPhotoLabel(processingPhoto) }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // Each key in profileColors gives one option, shown in the map's iteration order.
                profileColors.keys.forEach { key ->
                    // A default style only counts as selected while no custom photo is set.
                    val selected = style.value == key && avatar.value == null
                    Box(
                        Modifier.size(48.dp).testTag("profile-style-$key").semantics(mergeDescendants = false) {
                            // If profileStyleNames has no entry for a key, string interpolation
                            // inserts the text "null" into the description.
                            contentDescription = "${profileStyleNames[key]}默认头像"
                        }.selectable(selected, !busy, Role.RadioButton) {
                            // Picking a default style drops the custom photo.
                            style.value = key
                            avatar.value = null
                        },
                        contentAlignment = Alignment.Center,
                    ) { AccountAvatar(AccountProfile(name.value, null, key), Modifier.size(46.dp).then(if (selected) Modifier.border(2.dp, secondaryDeepBlue, CircleShape) else Modifier)) }
                }
            }
        }
    }
}
