package com.garnonex.baize.ui

import com.garnonex.baize.BaizeViewModel

/** The signed-in app's work while resumed: the membership is refreshed and watched for expiry. */
internal suspend fun baizeAppResumedWork(viewModel: BaizeViewModel) =
    viewModel.synchronizeForegroundMembership()
