/*
 * Enumerates twenty icon ids, each paired with a lowercase snake_case wire string, e.g.
 * AccountSecurity carries "account_security" and NewUserTask carries "new_user_task".
 */
package com.garnonex.baize.ui

enum class SemanticIconId(val wireId: String) {
    Home("home"),
    HomeMenu("home_menu"),
    NewUserTask("new_user_task"),
    Add("add"),
    Battery("battery"),
    Intimacy("intimacy"),
    Spirit("spirit"),
    Profile("profile"),
    Device("device"),
    Dialogue("dialogue"),
    Diary("diary"),
    Memory("memory"),
    AccountSecurity("account_security"),
    Privacy("privacy"),
    Support("support"),
    Selected("selected"),
    Back("back"),
    Chevron("chevron"),
    Retry("retry"),
    Complete("complete"),
}
