// Stand-in for the Baize app's backend, which can't be had here: the daily fortune. One fortune per
// account per day (Asia/Shanghai), drawn from FORTUNES (FortuneList.kt); once drawn it stays drawn.
package com.garnonex.baize.backend

import java.time.LocalDate
import okhttp3.mockwebserver.MockResponse

fun fortuneRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> {
    /** The fortune each account drew, by account id and day. */
    val drawn = mutableMapOf<Pair<String, LocalDate>, FortuneText>()

    fun today(account: Account, day: LocalDate): MockResponse {
        val fortune = drawn[account.id to day]
        return jsonResponse(
            linkedMapOf(
                "date" to day.toString(),
                "drawn" to (fortune != null),
                "fortune" to fortune?.let {
                    linkedMapOf("id" to it.id, "title" to it.title, "message" to it.message, "suggestion" to it.suggestion)
                },
            ),
        )
    }

    return listOf(
        BackendRoute("GET", "/api/app/fortune/today", signedIn = true) { call ->
            today(call.account, LocalDate.now(SHANGHAI))
        },
        BackendRoute("POST", "/api/app/fortune/draw", signedIn = true) { call ->
            val day = LocalDate.now(SHANGHAI)
            drawn.getOrPut(call.account.id to day) {
                FORTUNES.random().also { log("fortune ${it.id} drawn by ${call.account.id} for $day") }
            }
            today(call.account, day)
        },
    )
}
