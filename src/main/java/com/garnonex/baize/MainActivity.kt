package com.garnonex.baize

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.garnonex.baize.data.DIARY_V2_FIXTURE_EXTRA
import com.garnonex.baize.data.DiaryV2DebugFixtures
import com.garnonex.baize.ui.BaizeApp
import com.garnonex.baize.ui.MultiSpiritDebugEnvironment
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment
import com.garnonex.baize.ui.theme.BaizeTheme

/** The launcher: sets up the debug environments from the intent and shows BaizeApp. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MultiSpiritDebugEnvironment.configure(intent)
        ProvisioningGuideDebugEnvironment.configure(intent)
        val diaryDebugFixture = DiaryV2DebugFixtures.resolve(intent.getStringExtra(DIARY_V2_FIXTURE_EXTRA))
        val viewModel = ViewModelProvider(this)[BaizeViewModel::class.java]
        setContent { BaizeTheme { BaizeApp(viewModel, diaryDebugFixture) } }
    }
}
