package com.garnonex.baize

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnonex.baize.data.BaizeApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BaizeViewModel(application: Application) : AndroidViewModel(application) {
    val api = BaizeApi(application.applicationContext)

    private val _state = MutableStateFlow(AppState())

    fun login(phone: String, password: String) = authenticate {
        api.login(phone, password)
    }

    fun register(phone: String, code: String, password: String, confirmPassword: String, nickname: String) = authenticate {
        api.register(phone, code, password, confirmPassword, nickname)
    }

    fun sendSmsCode(phone: String, purpose: String = "login", done: (Int?) -> Unit = {}) = viewModelScope.launch {
        // A send already in flight makes repeat taps no-ops, so one request and one countdown run
        // at a time; resetPassword has no such guard.
        if (_state.value.sendingSmsCode) return@launch
        // Clearing error and info here keeps an earlier message from showing next to the new
        // attempt.
        _state.value = _state.value.copy(sendingSmsCode = true, error = null, info = null)
        runCatching { api.sendSmsCode(phone, purpose) }
            .onSuccess { response ->
                _state.value = _state.value.copy(
                    sendingSmsCode = false,
                    info = "验证码已发送至 ${response.maskedPhone}，5 分钟内有效",
                )
                // The callback gets the server's retry delay, or null on failure, so the caller
                // can start or skip its countdown.
                done(response.retryAfterSeconds)
            }
            .onFailure { error ->
                _state.value = _state.value.copy(sendingSmsCode = false, error = error.userMessage())
                // Null tells the caller there is no cooldown to wait out after a failed send.
                done(null)
            }
    }

    fun verifySmsCode(phone: String, code: String, nickname: String) = authenticate {
        api.verifySmsCode(phone, code, nickname)
    }

    fun resetPassword(
        phone: String,
        code: String,
        newPassword: String,
        confirmPassword: String,
        done: (Boolean) -> Unit = {},
    ) = viewModelScope.launch {
        _state.value = _state.value.copy(busy = true, error = null, info = null)
        runCatching { api.resetPassword(phone, code, newPassword, confirmPassword) }
            .onSuccess {
                _state.value = _state.value.copy(busy = false, info = "密码已重置，请使用新密码登录")
                done(true)
            }
            .onFailure { error ->
                _state.value = _state.value.copy(busy = false, error = error.userMessage())
                // false lets the caller stay on the reset screen, while true is reported only
                // after the info message is set.
                done(false)
            }
    }

    fun demoLogin() = authenticate { api.demoLogin() }
}
