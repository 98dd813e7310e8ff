/*
 * An IOException subclass that carries only a message and holds no extra state.
 */
package com.garnonex.baize.data

import java.io.IOException

internal class DiaryContractException(message: String) : IOException(message)
