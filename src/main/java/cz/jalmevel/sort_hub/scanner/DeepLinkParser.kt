/*
 * Accepts only sorthub-scheme URIs and returns their payload: the decoded value of a lone code
 * parameter, otherwise the raw query string. Malformed URIs, a missing or blank query, and a blank
 * code value all yield null.
 */
package cz.jalmevel.sort_hub.scanner

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal object DeepLinkParser {
    private const val SCHEME = "sorthub"
    private const val LEGACY_PARAMETER = "code"

    fun parseQrPayload(rawUri: String?): String? = runCatching {
        val trimmedUri = rawUri?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val parsed = URI(trimmedUri)
        if (!parsed.scheme.equals(SCHEME, ignoreCase = true)) return null

        val query = parsed.rawQuery?.takeIf { it.isNotBlank() } ?: return null
        val parameters = query.split('&')
        if (parameters.size == 1) {
            val parts = parameters.first().split('=', limit = 2)
            if (parts.firstOrNull() == LEGACY_PARAMETER) {
                return parts.getOrNull(1)
                    ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8.name()) }
                    ?.takeIf { it.isNotBlank() }
            }
        }
        query
    }.getOrNull()
}
