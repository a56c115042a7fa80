package de.cydenor.bicult.models

/*
// Enum, welches die BLE Kommandobefehle enthält
 */
enum class SeitecAdvCMD(val type: Byte) {
    /**
     * type holds the raw command byte sent over BLE, here 0x01 for start.
     */
    SEITEC_ADV_CMD_START(0x01),   // Command-Byte für Start-Kommando.
}
