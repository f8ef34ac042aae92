package cz.jalmevel.sort_hub.ui.keyboard

/** Terminal-console semantic intent for a DPAD / Enter key press. */
enum class TerminalKeyIntent { NEXT, PREVIOUS, SECONDARY, BACK }
