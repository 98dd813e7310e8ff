/*
 * Validates and normalizes support ticket input, counting lengths in Unicode code points of
 * trimmed text. subjectError and messageError give per-field messages while typing; submission
 * rechecks all three fields together and returns a SupportTicketSubmission or null, and
 * shouldClearForm compares the live form with the raw text that submission kept.
 */
package com.garnonex.baize.ui

internal object SupportTicketContract {

    const val subjectMinLength: Int = 2

    const val subjectMaxLength: Int = 80

    const val messageMinLength: Int = 5

    const val messageMaxLength: Int = 2000

    val categories: List<SupportTicketCategory> =
        listOf(
            SupportTicketCategory(id = "device", label = "设备"),
            SupportTicketCategory(id = "account", label = "账号"),
            SupportTicketCategory(id = "network", label = "网络"),
            SupportTicketCategory(id = "ota", label = "OTA 升级"),
            SupportTicketCategory(id = "other", label = "其他"),
        )

    /**
     * Matching ignores case and surrounding spaces, e.g. " In_Progress " maps like processing; any
     * unknown value falls back to the same pending label as open.
     */
    fun statusLabel(status: String): String =
        when (status.trim().lowercase()) {
            "open", "pending" -> "待处理"
            "processing", "in_progress" -> "处理中"
            "resolved" -> "已解决"
            "closed" -> "已关闭"
            else -> "待处理"
        }

    fun subjectError(value: String): String? {
        val length = value.trim().publicCharacterCount()
        return when {
            // An empty field shows no error, but whitespace-only input is not empty, trims to zero
            // code points and reports the minimum message.
            value.isEmpty() -> null
            length < subjectMinLength -> "标题至少 2 个字"
            length > subjectMaxLength -> "标题最多 80 个字"
            else -> null
        }
    }

    fun messageError(value: String): String? {
        val length = value.trim().publicCharacterCount()
        return when {
            value.isEmpty() -> null
            length < messageMinLength -> "详情至少 5 个字"
            length > messageMaxLength -> "详情最多 2000 个字"
            else -> null
        }
    }

    fun submission(
        category: String,
        subject: String,
        message: String,
    ): SupportTicketSubmission? {
        val normalizedSubject = subject.trim()
        val normalizedMessage = message.trim()
        val categoryAllowed = categories.any { it.id == category }
        // Bounds are inclusive: a 2-code-point subject passes and an 81-code-point one fails; the
        // category must also match a listed id exactly.
        val subjectValid = normalizedSubject.publicCharacterCount() in subjectMinLength..subjectMaxLength
        val messageValid = normalizedMessage.publicCharacterCount() in messageMinLength..messageMaxLength
        return if (!categoryAllowed || !subjectValid || !messageValid) {
            null
        } else {
            SupportTicketSubmission(
                category = category,
                subject = normalizedSubject,
                message = normalizedMessage,
                sourceSubject = subject,
                sourceMessage = message,
            )
        }
    }

    /**
     * Compares the untrimmed source text, so any edit after submitting, even whitespace, keeps the
     * form from clearing.
     */
    fun shouldClearForm(
        currentCategory: String,
        currentSubject: String,
        currentMessage: String,
        submitted: SupportTicketSubmission,
    ): Boolean =
        currentCategory == submitted.category &&
            currentSubject == submitted.sourceSubject &&
            currentMessage == submitted.sourceMessage

    /**
     * Counts code points rather than UTF-16 chars, so a surrogate pair counts once.
     */
    private fun String.publicCharacterCount(): Int =
        codePointCount(0, length)
}
