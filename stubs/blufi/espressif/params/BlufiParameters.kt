// Stand-in for the BluFi library's parameter types, which no registry serves: only what the app uses.
package blufi.espressif.params

import java.util.UUID

object BlufiParameter {
    const val OP_MODE_STA = 1
    val UUID_SERVICE: UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")
}

class BlufiConfigureParams {
    var opMode: Int = 0
    var staSSIDBytes: ByteArray? = null
    var staPassword: String? = null
}
