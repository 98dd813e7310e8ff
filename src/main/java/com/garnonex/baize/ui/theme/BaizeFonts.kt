/*
 * Declares one font family from three bundled files, where the medium file also serves SemiBold
 * and the bold file also serves Black.
 */
package com.garnonex.baize.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.garnonex.baize.R

object BaizeFonts {
    val primary: FontFamily = FontFamily(
        Font(R.font.noto_sans_sc_regular, FontWeight.Normal),
        Font(R.font.noto_sans_sc_medium, FontWeight.Medium),
        Font(R.font.noto_sans_sc_medium, FontWeight.SemiBold),
        Font(R.font.noto_sans_sc_bold, FontWeight.Bold),
        Font(R.font.noto_sans_sc_bold, FontWeight.Black),
    )

    /**
     * This is the same object as primary, and text points to this one, so all three names are one
     * family.
     */
    val display: FontFamily = primary

    val text: FontFamily = display
}
