/*
 * Maps public app routes to path strings; only NewUserTask exists.
 */
package com.garnonex.baize.ui

enum class PublicAppRoute(val path: String) {
    NewUserTask("new_user_task"),
}
