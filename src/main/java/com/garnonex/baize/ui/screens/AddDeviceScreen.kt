/*
 * Drives Bluetooth Wi-Fi provisioning of a companion device through a BlufiProvisioningSession.
 * The flow runs from a preparation guide to a prerequisites panel, device choice, Wi-Fi choice,
 * and then binding or a service check. State created in AddDeviceScreen is handed by reference to
 * the suspend helpers below, which write results and errors back into it. Prerequisites are read
 * again on resume, on Bluetooth, Wi-Fi or location-mode broadcasts, and after each permission
 * request. The helpers run in order: readiness check, connect and negotiate, an ownership check
 * for network-only setups, then resolveBindingStatus. After awaiting the server they re-read
 * connectionAlive and skip their state writes once it is false.
 */
package com.garnonex.baize.ui.screens

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AutomaticBindingAction
import com.garnonex.baize.data.BlufiDiscoveredDevice
import com.garnonex.baize.data.BlufiProvisioningContract
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiProvisioningState
import com.garnonex.baize.data.ProvisioningBindingStatus
import com.garnonex.baize.data.ProvisioningPermissionAction
import com.garnonex.baize.data.ProvisioningPermissionEvidence
import com.garnonex.baize.data.ProvisioningPrerequisites
import com.garnonex.baize.data.automaticBindingAction
import com.garnonex.baize.data.provisioningPermissionAction
import com.garnonex.baize.data.readProvisioningPrerequisites
import com.garnonex.baize.data.requiredBluFiPermissions
import com.garnonex.baize.data.setupOwnershipError
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * While the session is in any of these states, busy is true, which blocks device choice and new
 * scans.
 */
private val BUSY_STATES = setOf(
    BlufiProvisioningState.SCANNING_DEVICE,
    BlufiProvisioningState.CONNECTING_DEVICE,
    BlufiProvisioningState.NEGOTIATING,
    BlufiProvisioningState.SCANNING_WIFI,
    BlufiProvisioningState.SUBMITTING,
    BlufiProvisioningState.CONNECTING_WIFI,
)

/**
 * Adds a companion device (no id) or configures the Wi-Fi of the bound device networkDeviceId: the
 * preparation guide, then the prerequisites, Bluetooth connection, Wi-Fi and binding steps.
 */
@Composable
fun AddDeviceScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
    networkDeviceId: String = "",
) {
    // A non-blank id means reconfiguring the Wi-Fi of an existing bound device rather than adding
    // a new one.
    val networkOnly = networkDeviceId.isNotBlank()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // When this environment is enabled, its prerequisites replace the ones read from the phone,
    // and its permission override replaces the computed action.
    val environment = ProvisioningGuideDebugEnvironment
    // One session is kept for the life of this composition. ProvisioningDisposable receives the
    // session, connectionAlive and wifiPassword when the effect is disposed.
    val session = remember { BlufiProvisioningSession(context) }
    val provisioning by session.snapshot.collectAsState()
    val appState by viewModel.state.collectAsState()
    val prepared = remember { mutableStateOf(false) }
    // Every suspend helper checks this after awaiting, so results that arrive late leave the
    // screen's state unchanged once it is false.
    val connectionAlive = remember { mutableStateOf(true) }
    val wifiConfirmed = remember { mutableStateOf(false) }
    val localError = remember { mutableStateOf<String?>(null) }
    val wifiPassword = remember { mutableStateOf("") }
    val bindingStatus = remember { mutableStateOf<ProvisioningBindingStatus?>(null) }
    val code = remember { mutableStateOf("") }
    val binding = remember { mutableStateOf(false) }
    val explainPermission = remember { mutableStateOf(false) }
    val ownershipChecked = remember { mutableStateOf(false) }
    val serviceConnected = remember { mutableStateOf(false) }
    val serviceMessage = remember { mutableStateOf<String?>(null) }
    val resolvingBinding = remember { mutableStateOf(false) }
    // The first read happens at composition, and refresh replaces it later.
    val actualPrerequisites = remember { mutableStateOf(readProvisioningPrerequisites(context)) }
    val permissionAction = remember { mutableStateOf<ProvisioningPermissionAction?>(null) }
    // Records which permissions were requested before, which becomes requestedBefore in
    // refreshPrerequisites.
    val permissionHistory = remember { context.getSharedPreferences("baize_provisioning_permissions", Context.MODE_PRIVATE) }
    // The same refresh instance is shared by the permission launcher, the resume observer and the
    // broadcast receiver. It is built from the same arguments as refreshPrerequisites.
    val refresh = remember {
        RefreshPrerequisitesAction(environment, context, wifiConfirmed, actualPrerequisites, permissionHistory, permissionAction)
    }
    // Prerequisites are read again after the permission dialog, whatever the user answered.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh() }
    val requestPermission = remember {
        {
            val permissions = requiredBluFiPermissions()
            // Each permission is marked as requested before the launch, so the next refresh sees
            // requestedBefore true even if the dialog is denied.
            permissionHistory.edit().apply { permissions.forEach { putBoolean(it, true) } }.apply()
            permissionLauncher.launch(permissions)
        }
    }
    // Remembered per onBack, so finish always calls the current back callback.
    val finish = remember(onBack) { { onBack() } }

    DisposableEffect(session) { ProvisioningDisposable(session, connectionAlive, wifiPassword) }
    // Back from system settings (resume) or a radio switched, the prerequisites are read again.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Registers a resume observer and a receiver for Bluetooth, Wi-Fi and location-mode changes.
    // It hands all of them to ConnectionReceiverDisposable when the effect ends or the lifecycle
    // or context changes.
    DisposableEffect(lifecycle, context) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) refresh() }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = refresh()
        }
        lifecycle.addObserver(observer)
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        ConnectionReceiverDisposable(lifecycle, observer, context, receiver)
    }
    // The flag is reset before requesting, so each time other code sets it to true, the key
    // changes and exactly one request follows.
    LaunchedEffect(explainPermission.value) {
        if (explainPermission.value) {
            explainPermission.value = false
            requestPermission()
        }
    }

    // The early return keeps every effect and panel below out of composition until the guide's
    // onNext sets prepared.
    if (!prepared.value) {
        ProvisioningPreparationScreen(
            isNetworkSetup = networkOnly,
            onBack = onBack,
            networkDeviceName = appState.devices.firstOrNull { it.id == networkDeviceId }?.displayName,
            onNext = { prepared.value = true },
        )
        return
    }

    val prerequisites = actualPrerequisites.value
    val selectedDevice = provisioning.selectedDevice
    // Choosing a device connects to it; a failed connection can be retried from the device list.
    LaunchedEffect(selectedDevice?.address) {
        val device = session.snapshot.value.selectedDevice ?: return@LaunchedEffect
        if (session.snapshot.value.state !in setOf(BlufiProvisioningState.DEVICE_LIST, BlufiProvisioningState.FAILED)) return@LaunchedEffect
        connectSelectedDevice(device, prerequisites, session, connectionAlive, environment, context, wifiConfirmed,
            localError, ownershipChecked, networkDeviceId, resolvingBinding, viewModel)
    }
    // Retries a connection when resolvingBinding turns true while a device is selected but no
    // identity has been read. Clearing the flag afterwards re-runs the effect, which then returns
    // at once.
    LaunchedEffect(resolvingBinding.value) {
        val retry = session.snapshot.value.selectedDevice
        if (!resolvingBinding.value || session.snapshot.value.identity != null || retry == null) return@LaunchedEffect
        connectSelectedDevice(retry, prerequisites, session, connectionAlive, environment, context, wifiConfirmed,
            localError, ownershipChecked, networkDeviceId, resolvingBinding, viewModel)
        resolvingBinding.value = false
    }
    // A device already on Wi-Fi is bound at once, without the Wi-Fi step.
    LaunchedEffect(provisioning.identity) {
        if (networkOnly || provisioning.identity?.wifiConnected != true) return@LaunchedEffect
        resolveBindingEffectFirst(networkOnly, session, finish, connectionAlive, resolvingBinding, serviceConnected,
            serviceMessage, localError, networkDeviceId, viewModel, bindingStatus)
    }

    val busy = provisioning.state in BUSY_STATES
    // ready means the phone's prerequisites allow going on, given whether the user has confirmed
    // the Wi-Fi.
    val ready = prerequisites.canProceed(wifiConfirmed.value)
    // A device can be chosen only while idle, before an identity is read, and from the device list
    // or after a failure.
    val canChooseDevice = !busy && provisioning.identity == null &&
        provisioning.state in setOf(BlufiProvisioningState.DEVICE_LIST, BlufiProvisioningState.FAILED)
    val canScanWifi = BlufiProvisioningContract.canUseWifiStage(provisioning) && !resolvingBinding.value
    DetailPage(if (networkOnly) "配置网络" else "添加幼灵", onBack) {
        if (networkOnly) NetworkConfigurationProgress(provisioning, serviceConnected.value)
        // The panel shows prerequisites and their fixes. openSettings opens the named settings
        // screen in a new task, and adds this app's package URI for the app details page. Any
        // start failure is swallowed by runCatching. Until refresh first sets permissionAction,
        // the panel treats the state as a first request.
        ProvisioningPreflightPanel(
            prerequisites = prerequisites,
            wifiConfirmed = wifiConfirmed.value,
            confirmWifi = { wifiConfirmed.value = it },
            requestPermission = requestPermission,
            openSettings = { action ->
                val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) intent.data = Uri.fromParts("package", context.packageName, null)
                runCatching { context.startActivity(intent) }
            },
            refresh = refresh,
            permissionAction = permissionAction.value ?: ProvisioningPermissionAction.FIRST_REQUEST,
        )
        // Connection controls are enabled only when the prerequisites are ready, the session is
        // idle and no binding check is running.
        AddDeviceConnectionColumnContent(
            networkOnly, provisioning, busy, ready && !busy && !resolvingBinding.value, environment, context, prerequisites,
            scope, session, selectedDevice, canChooseDevice, viewModel, networkDeviceId, connectionAlive, wifiConfirmed,
            localError, wifiPassword, bindingStatus, code, explainPermission, ownershipChecked, serviceMessage, resolvingBinding,
        )
        // The Wi-Fi and binding sections appear only after the device's identity has been read.
        // Submitting Wi-Fi also needs the phone to be ready and an SSID to be chosen.
        if (provisioning.identity != null) {
            AddDeviceConnectionWifiContent(
                provisioning, environment, session, canScanWifi, busy, wifiPassword, scope, context, viewModel,
                networkDeviceId, prerequisites, networkOnly, finish,
                canScanWifi && ready && provisioning.selectedSsid.isNotEmpty(),
                connectionAlive, localError, ownershipChecked, resolvingBinding, wifiConfirmed, serviceConnected,
                serviceMessage, bindingStatus,
            )()
            AddDeviceConnectionContent(
                networkOnly, provisioning, resolvingBinding.value, serviceConnected.value, bindingStatus.value, binding.value,
                scope, session, viewModel, networkDeviceId, finish, serviceConnected, serviceMessage, resolvingBinding,
                connectionAlive, localError, bindingStatus, binding, code.value, code,
            )
        }
        // One error line is shown, with the local error first, then the session error, then the
        // device list error. With a local error and a session error both set, only the local one
        // appears.
        val failure = localError.value ?: provisioning.error?.message ?: appState.devicesError
        if (failure != null) Text(failure, color = MaterialTheme.colorScheme.error, fontSize = BaizeUi.body)
    }
}

/** The network-only result: whether the device is back on the service, and what to do next. */
@Composable
internal fun NetworkConnectionResult(serviceConnected: Boolean, serviceMessage: String) {
    // The message is accent-coloured when the device is back on the service and muted otherwise.
    Text(serviceMessage, color = if (serviceConnected) secondaryDeepBlue else secondaryMuted, fontSize = BaizeUi.body)
}

/** The screen is still shown and the phone's Wi-Fi, Bluetooth, permission and location allow going on. */
internal fun currentConnectionReady(
    connectionAlive: MutableState<Boolean>,
    environment: ProvisioningGuideDebugEnvironment,
    context: Context,
    wifiConfirmed: MutableState<Boolean>,
): Boolean {
    // Reads the prerequisites live at call time, not from the composed value, so a radio switched
    // off during a suspend is still noticed. Debug prerequisites win when the environment is
    // enabled.
    val prerequisites = environment.prerequisites.value.takeIf { environment.enabled } ?: readProvisioningPrerequisites(context)
    return connectionAlive.value && prerequisites.canProceed(wifiConfirmed.value)
}

internal fun confirmConnectionReady(
    environment: ProvisioningGuideDebugEnvironment,
    context: Context,
    prerequisites: ProvisioningPrerequisites,
    session: BlufiProvisioningSession,
    connectionAlive: MutableState<Boolean>,
    wifiConfirmed: MutableState<Boolean>,
    localError: MutableState<String?>,
): Boolean {
    // Adds the Bluetooth permission check to currentConnectionReady. Guidance is written from the
    // passed prerequisites, and only while the screen is alive.
    val ready = currentConnectionReady(connectionAlive, environment, context, wifiConfirmed) && session.bluetoothPermissionGranted()
    if (!ready && connectionAlive.value) localError.value = prerequisites.guidance
    return ready
}

/** Chooses the Wi-Fi the device joins; a password typed for another network is dropped. */
internal fun selectWifiTarget(
    provisioning: BlufiProvisioningSnapshot,
    environment: ProvisioningGuideDebugEnvironment,
    session: BlufiProvisioningSession,
    wifiPassword: MutableState<String>,
    ssid: String,
) {
    if (environment.enabled) environment.selectWifi(ssid)
    // The typed password is cleared only when a different SSID is picked. For example, with Home
    // selected and a password typed, picking Office clears it, while picking Home again keeps it.
    if (ssid != provisioning.selectedSsid && wifiPassword.value.isNotEmpty()) wifiPassword.value = ""
    session.selectWifi(ssid)
}

internal fun refreshPrerequisites(
    guideEnvironment: ProvisioningGuideDebugEnvironment,
    context: Context,
    wifiConfirmed: MutableState<Boolean>,
    actualPrerequisites: MutableState<ProvisioningPrerequisites>,
    permissionHistory: SharedPreferences,
    permissionAction: MutableState<ProvisioningPermissionAction?>,
) {
    // Same source rule as currentConnectionReady. The result is stored so the composed screen
    // shows it.
    actualPrerequisites.value = guideEnvironment.prerequisites.value.takeIf { guideEnvironment.enabled }
        ?: readProvisioningPrerequisites(context)
    // With no Activity in the context chain, showRationale is false for every permission.
    val activity = context.findHostActivity()
    // A debug override replaces the computed action. Otherwise each required permission
    // contributes whether it is granted, requested before and due a rationale.
    permissionAction.value = guideEnvironment.permissionActionOverride ?: provisioningPermissionAction(
        requiredBluFiPermissions().map { permission ->
            ProvisioningPermissionEvidence(
                granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED,
                requestedBefore = permissionHistory.getBoolean(permission, false),
                showRationale = activity?.shouldShowRequestPermissionRationale(permission) == true,
            )
        },
    )
}

/**
 * Walks the baseContext chain of wrappers until it reaches an Activity. A context that is neither
 * an Activity nor a wrapper ends the walk with null.
 */
private tailrec fun Context.findHostActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findHostActivity()
    else -> null
}

/** Connects to the chosen device, reads its identity and Wi-Fi list, then checks it is the device being configured. */
internal suspend fun connectSelected(
    prerequisites: ProvisioningPrerequisites,
    session: BlufiProvisioningSession,
    connectionAlive: MutableState<Boolean>,
    environment: ProvisioningGuideDebugEnvironment,
    context: Context,
    wifiConfirmed: MutableState<Boolean>,
    localError: MutableState<String?>,
    ownershipChecked: MutableState<Boolean>,
    networkDeviceId: String,
    resolvingBinding: MutableState<Boolean>,
    viewModel: BaizeViewModel,
    device: BlufiDiscoveredDevice,
) {
    // Nothing is connected unless the phone is ready. On failure the guidance is already in
    // localError.
    if (!confirmConnectionReady(environment, context, prerequisites, session, connectionAlive, wifiConfirmed, localError)) return
    localError.value = null
    // A new connection must pass the ownership check again, so the cached result is dropped.
    ownershipChecked.value = false
    session.connectAndNegotiate(device)
    // Stops if the screen is gone or negotiation produced no identity.
    if (!connectionAlive.value || session.snapshot.value.identity == null) return
    checkOwnershipOnly(session, networkDeviceId, connectionAlive, localError, ownershipChecked, resolvingBinding,
        environment, context, wifiConfirmed, viewModel)
}

/**
 * For a network-only setup, the connected device must be the account's device networkDeviceId; a new
 * device needs no check. False (with the reason in localError) stops the Wi-Fi submission.
 */
internal suspend fun checkOwnership(
    session: BlufiProvisioningSession,
    networkDeviceId: String,
    connectionAlive: MutableState<Boolean>,
    localError: MutableState<String?>,
    ownershipChecked: MutableState<Boolean>,
    resolvingBinding: MutableState<Boolean>,
    guideEnvironment: ProvisioningGuideDebugEnvironment,
    context: Context,
    wifiConfirmed: MutableState<Boolean>,
    viewModel: BaizeViewModel,
): Boolean {
    // Add mode needs no check, and a check already passed on this connection returns true at once.
    if (networkDeviceId.isBlank() || ownershipChecked.value) return true
    val identity = session.snapshot.value.identity ?: run {
        localError.value = "蓝牙连接已断开，请重新连接幼灵"
        return false
    }
    // Not ready returns false without a new message, leaving any readiness guidance in place.
    if (!currentConnectionReady(connectionAlive, guideEnvironment, context, wifiConfirmed)) return false
    // The flag marks a server round-trip in progress. It is cleared in finally only while the
    // screen is alive.
    resolvingBinding.value = true
    try {
        // Calls fetchProvisioningStatus with the connected device's identity.
        val status = fetchProvisioningStatus(viewModel, identity)
        // A result that arrives after the screen has gone is ignored and counts as failed.
        if (!connectionAlive.value) return false
        val ownershipError = setupOwnershipError(identity, status, networkDeviceId)
        // The check is cached as passed only when setupOwnershipError finds no problem. Otherwise
        // the reason goes to localError and false stops the Wi-Fi step.
        ownershipChecked.value = ownershipError == null
        if (ownershipError != null) localError.value = ownershipError
        return ownershipError == null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (connectionAlive.value) localError.value = error.userMessage()
        return false
    } finally {
        if (connectionAlive.value) resolvingBinding.value = false
    }
}

/** After Wi-Fi: a network-only setup checks the service; an auto-bind device binds itself; otherwise the status is shown. */
internal suspend fun resolveBindingStatus(
    networkOnly: Boolean,
    session: BlufiProvisioningSession?,
    finish: () -> Unit,
    connectionAlive: MutableState<Boolean>,
    resolvingBinding: MutableState<Boolean>,
    serviceConnected: MutableState<Boolean>,
    serviceMessage: MutableState<String?>,
    localError: MutableState<String?>,
    networkDeviceId: String,
    viewModel: BaizeViewModel,
    bindingStatus: MutableState<ProvisioningBindingStatus?>,
) {
    // Network-only setups never bind; they only check whether the device is back on the service.
    if (networkOnly) {
        checkService(session, connectionAlive, resolvingBinding, serviceConnected, serviceMessage, localError, networkDeviceId, viewModel)
        return
    }
    // Nothing happens without an identity, for example after the Bluetooth link was lost.
    val identity = session?.snapshot?.value?.identity ?: return
    // Devices that bind themselves go through the ticket loop in automaticallyBind.
    if (identity.autoBind) {
        automaticallyBind(session, connectionAlive, resolvingBinding, localError, viewModel, finish, bindingStatus)
        return
    }
    resolvingBinding.value = true
    localError.value = null
    try {
        val status = fetchProvisioningStatus(viewModel, identity)
        if (!connectionAlive.value) return
        bindingStatus.value = status.bindingStatus
        val device = status.device
        // The screen finishes only when the server reports this account as the owner and returns
        // the device. Any other status is left on screen for the user.
        if (status.bindingStatus == ProvisioningBindingStatus.BOUND_CURRENT && device != null) {
            viewModel.acceptProvisionedDevice(device)
            finish()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failed request shows UNKNOWN with the error, but only while the screen is alive.
        if (connectionAlive.value) {
            bindingStatus.value = ProvisioningBindingStatus.UNKNOWN
            localError.value = error.userMessage()
        }
    } finally {
        if (connectionAlive.value) resolvingBinding.value = false
    }
}

/** Binds over the live Bluetooth link: asks the server, fetches the device's bind ticket and binds with its code. */
internal suspend fun automaticallyBind(
    session: BlufiProvisioningSession,
    connectionAlive: MutableState<Boolean>,
    resolvingBinding: MutableState<Boolean>,
    localError: MutableState<String?>,
    viewModel: BaizeViewModel,
    finish: () -> Unit,
    bindingStatus: MutableState<ProvisioningBindingStatus?>,
) {
    val identity = session.snapshot.value.identity ?: return
    resolvingBinding.value = true
    localError.value = null
    var submitted = false
    try {
        // Runs at most AUTOMATIC_BINDING_ATTEMPTS status rounds. repeat is inline, so the returns
        // inside leave automaticallyBind itself, and finally still runs.
        repeat(AUTOMATIC_BINDING_ATTEMPTS) {
            val status = fetchProvisioningStatus(viewModel, identity)
            if (!connectionAlive.value) return
            bindingStatus.value = status.bindingStatus
            // The decision depends on the server status and on whether a bind has already been
            // sent, carried in submitted.
            when (automaticBindingAction(status.bindingStatus, submitted)) {
                AutomaticBindingAction.FINISH -> {
                    status.device?.let(viewModel::acceptProvisionedDevice)
                    finish()
                    return
                }
                AutomaticBindingAction.REJECT -> {
                    // The server's message wins; otherwise the text depends on whether another
                    // account owns the device.
                    localError.value = status.message ?: if (status.bindingStatus == ProvisioningBindingStatus.BOUND_OTHER) {
                        "这台幼灵已绑定其他账号，请先由原账号解绑后再试。"
                    } else {
                        "暂时无法确认幼灵的绑定状态，请稍后重试。"
                    }
                    return
                }
                AutomaticBindingAction.REQUEST_TICKET -> {
                    // The ticket is read from the device over the live Bluetooth session. A code
                    // is sent to the API and marks the bind as submitted. No code means the round
                    // waits and tries again.
                    val ticketCode = requestBindingTicket(session).code
                    if (ticketCode != null) {
                        bindDeviceWithApi(viewModel, ticketCode)
                        submitted = true
                    } else {
                        delay(AUTOMATIC_BINDING_WAIT_MS)
                    }
                }
                // Each round waits at most once, so the loop adds at most 10 × 2 s = 20 s of delay
                // on top of request time.
                AutomaticBindingAction.WAIT -> delay(AUTOMATIC_BINDING_WAIT_MS)
            }
        }
        // Reached only when no round finished or rejected. The device may still be registering
        // with the server.
        if (connectionAlive.value) localError.value = "幼灵正在向服务器登记，请稍后重新查询。"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // IllegalStateException messages are shown as they are; other errors use userMessage.
        if (connectionAlive.value) localError.value = error.message?.takeIf { error is IllegalStateException } ?: error.userMessage()
    } finally {
        if (connectionAlive.value) resolvingBinding.value = false
    }
}

/** Network-only: whether the configured device is back online with the service. */
internal suspend fun checkService(
    session: BlufiProvisioningSession?,
    connectionAlive: MutableState<Boolean>,
    resolvingBinding: MutableState<Boolean>,
    serviceConnected: MutableState<Boolean>,
    serviceMessage: MutableState<String?>,
    localError: MutableState<String?>,
    networkDeviceId: String,
    viewModel: BaizeViewModel,
) {
    val identity = session?.snapshot?.value?.identity ?: return
    resolvingBinding.value = true
    localError.value = null
    try {
        val status = checkServiceStatus(viewModel, identity)
        if (!connectionAlive.value) return
        // The returned device counts only if its id is the device being configured; a different id
        // is treated as absent.
        val device = status.device?.takeIf { it.id == networkDeviceId }
        // Connected needs both BOUND_CURRENT and an online status. Bound but offline shows the
        // server's message instead.
        serviceConnected.value = status.bindingStatus == ProvisioningBindingStatus.BOUND_CURRENT && device?.resolvedOnlineStatus == "online"
        serviceMessage.value = if (serviceConnected.value) "幼灵已连接服务，账号绑定保持不变。" else status.message
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (connectionAlive.value) localError.value = error.userMessage()
    } finally {
        if (connectionAlive.value) resolvingBinding.value = false
    }
}

/**
 * Together these two constants set the automatic binding loop's round count and its 2 s wait.
 */
private const val AUTOMATIC_BINDING_ATTEMPTS = 10
private const val AUTOMATIC_BINDING_WAIT_MS = 2_000L
