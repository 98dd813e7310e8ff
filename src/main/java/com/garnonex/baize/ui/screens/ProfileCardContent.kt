/*
 * Builds the content lambdas for two profile-tab panels: the account card and the membership row.
 * Each returns a ColumnScope block that reads state.value when it runs, so the one State object
 * the caller passes keeps the panel current. Neither navigates itself; both hand a route string to
 * onRoute.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.AppState
import com.garnonex.baize.data.AccountProfile
import com.garnonex.baize.ui.SharedAppIcon
import com.garnonex.baize.ui.SharedAppIconView
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted

/** The profile tab's account card: avatar, name and selected device; opens account and security. */
internal fun ProfileCardContent(
    onRoute: (String) -> Unit,
    state: State<AppState>,
): @Composable ColumnScope.() -> Unit = {
    val app = state.value
    val user = app.user
    Row(
        Modifier.fillMaxWidth().testTag("profile-account").clickable(role = Role.Button) { onRoute("account") },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A loaded account profile wins. Otherwise a profile is built from the user's display name
        // and avatar data, using an empty name and the "blue" style when those are missing.
        AccountAvatar(
            app.accountProfile ?: AccountProfile(user?.displayName.orEmpty(), user?.avatarDataUrl, user?.avatarStyle ?: "blue"),
            Modifier.size(64.dp),
        )
        // weight(1f) gives the text column the space left by the avatar and chevron, which keeps
        // the chevron at the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both lines fall back to fixed labels when there is no user, no display name or no
            // selected device.
            Text(user?.displayName ?: "儿女账号", color = secondaryInk, fontSize = 20.sp)
            Text(app.selectedDevice?.displayName ?: "还没有设备", color = secondaryMuted, fontSize = 15.sp)
        }
        SharedAppIconView(SharedAppIcon.ChevronRight, secondaryMuted, 18.dp)
    }
}

/** The membership row and its status badge. */
internal fun ProfileMembershipContent(
    onRoute: (String) -> Unit,
    state: State<AppState>,
): @Composable ColumnScope.() -> Unit = {
    ProfileRow(SharedAppIcon.Membership, "我的会员", "profile-membership-row", 48.dp, hideDivider = true) { onRoute("membership") }
    ProfileMembershipBadge(state.value.user?.membership)
}
