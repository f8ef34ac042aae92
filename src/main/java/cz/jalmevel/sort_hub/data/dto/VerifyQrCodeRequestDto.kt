/*
 * QR code verification request body; licensePlate maps to the license_plate key and may be null.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifyQrCodeRequestDto(
    val qrcode: String,
    @SerialName("license_plate")
    val licensePlate: String? = null
)
