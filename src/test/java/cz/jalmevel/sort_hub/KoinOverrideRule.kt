package cz.jalmevel.sort_hub

import org.junit.rules.ExternalResource
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.core.module.Module

/**
 * Replaces definitions of the Koin graph that the real [SortHubApplication] started (in tests: only
 * the network) before the activity rule launches, and stops Koin after the test. Give it a lower
 * rule order than the compose rule.
 */
class KoinOverrideRule(private val overrides: () -> Module?) : ExternalResource() {
    override fun before() {
        overrides()?.let { loadKoinModules(it) }
    }

    override fun after() {
        stopKoin()
    }
}
