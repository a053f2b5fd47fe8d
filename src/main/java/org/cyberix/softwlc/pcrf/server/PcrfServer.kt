package org.cyberix.softwlc.pcrf.server

fun main() {
    // Constructing PcrfServer is the whole startup; the instance is not kept.
    PcrfServer()
}
