package de.cydenor.bicult.models

class LumobiAdvertisingData {
    val company_id_ui16: UShort = 0x0746u
    val device_type_ui16: UShort = 0x0002u
    var seitec_adv_cmd_id_ui8: UByte = 1u
    var seitec_adv_len_ui8: UByte = 0u
    var seitec_adv_parameter: UByteArray = UByteArray(6)

    // The company id is not part of the payload; only device type, command, length and parameters are
    fun generateCustomManufacturerData(): UByteArray {
        var customManufacturerData = ubyteArrayOf()
        // The device type is written low byte first, so 0x0002 becomes 0x02, 0x00.
        customManufacturerData += (((device_type_ui16).toUInt() shr 0) and 0xFFu).toUByte()
        customManufacturerData += (((device_type_ui16).toUInt() shr 8) and 0xFFu).toUByte()
        customManufacturerData += seitec_adv_cmd_id_ui8
        customManufacturerData += seitec_adv_len_ui8
        // The payload is 4 bytes plus the parameters, so 10 bytes with the default six.
        customManufacturerData += seitec_adv_parameter
        return customManufacturerData
    }
}
