// Stand-in for the BluFi library's response types, which no registry serves: only what the app reads.
package blufi.espressif.response

class BlufiScanResult(var ssid: String?, var rssi: Int)

/** staConnectionStatus: 0 connected; 1 and 3 failed to connect. */
class BlufiStatusResponse(var staConnectionStatus: Int)
