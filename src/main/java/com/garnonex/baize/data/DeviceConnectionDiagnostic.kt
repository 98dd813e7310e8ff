package com.garnonex.baize.data

/**
 * 设备连接诊断：[online] 为连接判断结果，其余字段说明命中的标识名称与值。
 */
data class DeviceConnectionDiagnostic(
    val online: Boolean,
    val matchedIdentifier: String? = null,
    val matchedValue: String? = null,
    val activeIdentifiers: List<String> = emptyList()
)
