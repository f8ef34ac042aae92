/*
 * Marker supertype that every error carried by Result must implement.
 */
package cz.jalmevel.sort_hub.domain

sealed interface Error
