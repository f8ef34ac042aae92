/*
 * Holds the decoded body of a QR code verification response, mapping snake_case JSON keys onto
 * Kotlin properties through kotlinx.serialization.
 */
package cz.jalmevel.sort_hub.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only verification; any other key that is missing decodes to null, or to an
 * empty list for waste types.
 */
@Serializable
data class VerifyQrCodeResponseDto(
    val verification: VerificationDto,
    @SerialName("nia_user")
    val niaUser: NiaUserDto? = null,
    @SerialName("user_card")
    val userCard: UserCardInfoDto? = null,
    @SerialName("waste_submission")
    val wasteSubmission: WasteSubmissionDto? = null,
    @SerialName("waste_types_list")
    val wasteTypesList: List<WasteTypeInfoDto> = emptyList()
)
