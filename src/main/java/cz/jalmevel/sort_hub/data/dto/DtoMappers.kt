/*
 * Converts API transfer objects into domain models, and a draft submission back into an update
 * request. Most readers replace missing names with empty strings and map nested objects only when
 * they are present. The submission mapper builds on the user, yard, state and item mappers, and
 * the QR verification mapper builds on the submission mapper. Timestamps are read with
 * parseApiInstant and written with toApiString, and none of the functions keep state.
 */
package cz.jalmevel.sort_hub.data.dto

import cz.jalmevel.sort_hub.domain.AppRelease
import cz.jalmevel.sort_hub.model.BlockedVisit
import cz.jalmevel.sort_hub.model.CollectionYard
import cz.jalmevel.sort_hub.model.LegalEntity
import cz.jalmevel.sort_hub.model.QrVerification
import cz.jalmevel.sort_hub.model.TerminalUser
import cz.jalmevel.sort_hub.model.UserCard
import cz.jalmevel.sort_hub.model.WasteSubmission
import cz.jalmevel.sort_hub.model.WasteSubmissionDraft
import cz.jalmevel.sort_hub.model.WasteSubmissionItem
import cz.jalmevel.sort_hub.model.WasteSubmissionState
import cz.jalmevel.sort_hub.model.WasteType
import cz.jalmevel.sort_hub.model.WasteTypeCategory
import cz.jalmevel.sort_hub.model.WasteUnit

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Mapování API DTO → doménové modely a doménových modelů → API requesty.
 */

const val UNKNOWN_REJECTION = "Neplatn\u00fd QR k\u00f3d."

/**
 * Returns null for null or blank input. Otherwise it tries a timestamp that carries an offset,
 * then one without an offset read as UTC, and returns null if both parses fail.
 */
fun parseApiInstant(raw: String?): Instant? {
    val s = raw?.takeIf { it.isNotBlank() } ?: return null
    // The order matters: OffsetDateTime.parse throws on a string lacking an offset, and only that
    // failure lets the UTC fallback run.
    return runCatching { OffsetDateTime.parse(s).toInstant() }
        .getOrElse { runCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }.getOrNull() }
}

/** Instant → ISO-8601 řetězec v UTC. */
fun Instant.toApiString(): String = DateTimeFormatter.ISO_INSTANT.format(this)

/**
 * The id is copied as is; a missing name or unit symbol becomes an empty string.
 */
fun WasteTypeUnitInfoDto.toWasteUnit(): WasteUnit =
    WasteUnit(id = id, name = name.orEmpty(), symbol = unit.orEmpty())

fun WasteTypeCategoryInfoDto.toWasteTypeCategory(): WasteTypeCategory =
    WasteTypeCategory(id = id, name = name.orEmpty(), isDangerous = dangerous, description = description)

/**
 * The type is dangerous if its own flag is set or its category's flag is true; a null category
 * adds nothing.
 */
fun WasteTypeInfoDto.toWasteType(): WasteType =
    WasteType(
        id = id,
        name = name.orEmpty(),
        code = code,
        iconUrl = iconUrl,
        category = category?.toWasteTypeCategory(),
        unit = unit?.toWasteUnit(),
        isEnabled = enabled,
        description = description,
        isDangerous = dangerous || category?.dangerous == true,
    )

/**
 * An item without a waste type yields null, and the submission mapper drops such items with
 * mapNotNull.
 */
fun WasteSubmissionItemDto.toWasteSubmissionItem(): WasteSubmissionItem? {
    val type = wasteType ?: return null
    return WasteSubmissionItem(id = id, wasteType = type.toWasteType(), value = value)
}

/**
 * This DTO has only a single name, so first and last names stay null.
 */
fun NiaUserInfoDto.toTerminalUser(): TerminalUser =
    TerminalUser(
        id = id,
        name = name.orEmpty(),
        firstName = null,
        lastName = null,
    )

/**
 * A non-blank name wins; otherwise the present first and last names are joined with a space, e.g.
 * "A" and "B" give "A B", "A" and null give "A", and both null give an empty string.
 */
fun NiaUserDto.toTerminalUser(): TerminalUser {
    val derived = listOfNotNull(firstName, lastName).joinToString(" ").trim()
    val fullName = name?.takeIf { it.isNotBlank() } ?: derived
    return TerminalUser(id = id, name = fullName, firstName = firstName, lastName = lastName)
}

fun SubmittingUserDto.toLegalEntity(): LegalEntity =
    LegalEntity(
        id = id,
        name = name.orEmpty(),
        municipality = wasteCollectionMunicipality?.name,
    )

fun UserCardInfoDto.toUserCard(): UserCard = UserCard(id = id, name = name, number = number)

fun CollectionYardInfoDto.toCollectionYard(): CollectionYard =
    CollectionYard(id = id, name = name.orEmpty())

/**
 * Null or unrecognised state strings map to UNKNOWN instead of failing.
 */
fun String?.toWasteSubmissionState(): WasteSubmissionState = when (this) {
    "on_collection_yard" -> WasteSubmissionState.ON_COLLECTION_YARD
    "closed" -> WasteSubmissionState.CLOSED
    "prepared" -> WasteSubmissionState.PREPARED
    else -> WasteSubmissionState.UNKNOWN
}

/**
 * Staví doménový příjem z DTO. Uživatelem je `overrideUser`, jinak `niaUser`
 * z DTO, jinak `fallbackUser`; bez uživatele vrací null.
 */
fun WasteSubmissionDto.toWasteSubmission(
    overrideUser: TerminalUser? = null,
    fallbackUser: TerminalUser? = null,
): WasteSubmission? {
    // userId and legalEntity below come from the separate user field, independent of which
    // terminal user was chosen here.
    val terminalUser = overrideUser ?: niaUser?.toTerminalUser() ?: fallbackUser ?: return null
    // The total weight is widened to Double, and timestamps that cannot be parsed become null
    // rather than failing the mapping.
    return WasteSubmission(
        id = id,
        user = terminalUser,
        userId = user?.id,
        legalEntity = user?.toLegalEntity(),
        collectionYard = collectionYard?.toCollectionYard(),
        municipality = ruianMunicipality?.name,
        licensePlate = licensePlate,
        associatedLicensePlate = associatedLicensePlate,
        totalWeight = totalWeight?.toDouble(),
        state = state.toWasteSubmissionState(),
        arrivedAt = parseApiInstant(arrivedAt),
        appliedAt = parseApiInstant(appliedAt),
        items = items.mapNotNull { it.toWasteSubmissionItem() },
    )
}

/**
 * Yields Blocked, Rejected, Allowed or null.
 */
fun VerifyQrCodeResponseDto.toQrVerification(): QrVerification? {
    // A denied code becomes Blocked when a named user is known, otherwise Rejected. The reason is
    // the server message, or the default text when the message is missing or blank.
    if (!verification.allowed) {
        val reason = verification.message?.takeIf { it.isNotBlank() } ?: UNKNOWN_REJECTION
        val user = niaUser?.toTerminalUser()?.takeIf { it.name.isNotBlank() }
        if (user != null) {
            // Passing the blocked user as overrideUser lets the attached submission map even when
            // it has no niaUser of its own.
            return QrVerification.Blocked(
                BlockedVisit(
                    user = user,
                    card = userCard?.toUserCard(),
                    submission = wasteSubmission?.toWasteSubmission(overrideUser = user),
                    reason = reason,
                ),
            )
        }
        return QrVerification.Rejected(reason)
    }
    // On the allowed path, a missing user gives null, not Rejected.
    val user = niaUser?.toTerminalUser() ?: return null
    // Because overrideUser is non-null, this yields null only when the response has no submission
    // at all.
    val submission = wasteSubmission?.toWasteSubmission(overrideUser = user) ?: return null
    return QrVerification.Allowed(
        submission = submission,
        user = user,
        card = userCard?.toUserCard(),
        wasteTypes = wasteTypesList.map { it.toWasteType() },
    )
}

// ---- zápis -----------------------------------------------------------------

/** Staví request pro aktualizaci příjmu z rozpracovaného příjmu. */
fun WasteSubmissionDraft.toRequest(): UpdateWasteSubmissionRequestDto =
    UpdateWasteSubmissionRequestDto(
        wasteSubmission = WasteSubmissionPayloadDto(
            niaUserId = niaUserId,
            userId = userId,
            associatedLicensePlate = associatedLicensePlate,
            licensePlate = licensePlate,
            arrivedAt = arrivedAt?.toApiString(),
            appliedAt = appliedAt?.toApiString(),
            items = items.map {
                // The value is converted with toFloat, and a null value stays null.
                WasteSubmissionItemPayloadDto(
                    wasteTypeId = it.wasteTypeId,
                    value = it.value?.toFloat(),
                )
            },
        ),
    )

/**
 * Every field is copied one to one, with no checks.
 */
fun AppReleaseDto.toAppRelease(): AppRelease =
    AppRelease(
        versionCode = versionCode,
        versionName = versionName,
        apkUrl = apkUrl,
        sha256 = sha256,
        size = size,
        notes = notes,
    )
