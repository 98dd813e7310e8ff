/*
 * Draws a rounded pill with a mood icon and a short status line confirming that a diary entry is
 * finished. When an emotion is given, the line names it, with a 今日 or 当日 prefix chosen by
 * comparing the item's date string with diaryToday(). Otherwise a fixed completion label is shown.
 * The largeMetadata flag chooses between a full-width pill whose text wraps freely and a pill
 * capped at 166dp with one ellipsized line.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.data.DiaryListItem
import com.garnonex.baize.ui.SharedAppIcon
import com.garnonex.baize.ui.SharedAppIconView
import com.garnonex.baize.ui.theme.DiaryMainPrimary

@Composable
internal fun DiaryReadableCompleteStatus(largeMetadata: Boolean, petName: String, emotion: String?, item: DiaryListItem) {
    // The semantics description gives screen readers a sentence naming the pet and the completed
    // state, whether or not the visible text shows an emotion.
    Row(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .then(if (largeMetadata) Modifier.fillMaxWidth() else Modifier.widthIn(max = 166.dp))
            .background(Color(0xFFEDF4FF), CircleShape)
            .padding(horizontal = 10.dp)
            .testTag("diary-readable-complete")
            .semantics { contentDescription = "${petName}的日记，已整理完成" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        SharedAppIconView(SharedAppIcon.MoodCloud, DiaryMainPrimary, 21.dp)
        // The prefix depends on item.date having the same string form as diaryToday().toString().
        // For example, emotion 开心 on today's entry gives 今日心情 · 开心, and on any other date gives
        // 当日心情 · 开心.
        Text(
            if (emotion == null) "已整理完成" else "${if (item.date == diaryToday().toString()) "今日" else "当日"}心情 · $emotion",
            color = Color(0xFF7188B4),
            fontSize = 12.sp,
            lineHeight = 18.sp,
            maxLines = if (largeMetadata) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
