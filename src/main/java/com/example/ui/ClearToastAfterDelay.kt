/*
 * Waits 2.4 seconds, then clears the view model's toast message.
 */
package com.example.ui

import com.example.viewmodel.ArrowDashViewModel
import kotlinx.coroutines.delay

suspend fun clearToastAfterDelay(viewModel: ArrowDashViewModel) {
    delay(2400)
    viewModel.clearToast()
}
