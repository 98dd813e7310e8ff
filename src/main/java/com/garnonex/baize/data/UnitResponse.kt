package com.garnonex.baize.data

/**
 * Stands for a response whose body is ignored; the request kernels answer it without parsing.
 */
class UnitResponse
