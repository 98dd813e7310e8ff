/*
 * Checks a provisioning status and returns an error message, or null when setup may continue; a
 * device bound to another account is rejected first.
 */
package com.garnonex.baize.data

fun setupOwnershipError(
    identity: BaizeProvisioningIdentity,
    response: ProvisioningStatusResponse,
    networkDeviceId: String?,
): String? = when {
    response.bindingStatus == ProvisioningBindingStatus.BOUND_OTHER -> {
        "这台幼灵已绑定其他账号，请先由原账号解绑。"
    }
    // For a chosen network device, the check passes only if the device is bound to this account
    // and its id, source id and client id all match.
    networkDeviceId != null -> {
        val boundDevice = response.device
        if (
            response.bindingStatus != ProvisioningBindingStatus.BOUND_CURRENT ||
            boundDevice?.id != networkDeviceId ||
            boundDevice.sourceDeviceId != identity.sourceDeviceId ||
            boundDevice.clientId != identity.clientId
        ) {
            "这不是所选账号下的幼灵，请返回并连接正确设备。"
        } else null
    }
    response.bindingStatus == ProvisioningBindingStatus.BOUND_CURRENT -> {
        "这台幼灵已经添加，请从幼灵管理中选择配置网络。"
    }
    response.bindingStatus == ProvisioningBindingStatus.UNBOUND ||
        response.bindingStatus == ProvisioningBindingStatus.REGISTERING -> null
    else -> "暂时无法确认设备归属，请重试。"
}
