/*
 * Source of the current instant, so the clock can be swapped.
 */
package cz.jalmevel.sort_hub.domain

import java.time.Instant

interface TimeProvider {
    fun now(): Instant
}
