/*
 * Checks the waste guide, which is opened from the edit screen of a new submission. A Ktor
 * MockEngine client registered in Koin answers every request with the fixed REPLY. The test
 * compares the top edges of the guide's texts to prove the grouping order. It then leaves the
 * guide and checks that the add-type picker lists the uncategorised type but not the disabled one.
 */
package cz.jalmevel.sort_hub.presentation.edit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.jalmevel.sort_hub.KoinOverrideRule
import cz.jalmevel.sort_hub.MainActivity
import cz.jalmevel.sort_hub.R
import cz.jalmevel.sort_hub.scanner.ScannerInput
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.dsl.module
import org.robolectric.annotation.Config

/**
 * Every request gets this body. t0 has no category, so it must be listed under the
 * edit_guide_other heading. t4 has enabled false, and its category c3 has no other type, so
 * neither t4 nor c3 may appear.
 */
private const val REPLY = """{"body":{"verification":{"allowed":true},"nia_user":{"id":"u1","name":"Eva"},
"waste_submission":{"id":"s1","state":"prepared"},"waste_types_list":[
{"id":"t0","name":"Pneumatiky"},
{"id":"t1","name":"Papír","description":"Noviny","waste_type_category":{"id":"c1","name":"Recyklace","description":"Tříděný odpad"}},
{"id":"t2","name":"Baterie","waste_type_category":{"id":"c2","name":"Nebezpečné","dangerous":true}},
{"id":"t3","name":"Sklo","waste_type_category":{"id":"c1","name":"Recyklace"}},
{"id":"t4","name":"Azbest","enabled":false,"waste_type_category":{"id":"c3","name":"Zakázané"}}]}}"""

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class WasteGuideTest {
    @get:Rule(order = 0)
    val koin = KoinOverrideRule {
        module {
            single {
                HttpClient(MockEngine { respond(REPLY, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "application/json")) }) {
                    // ignoreUnknownKeys lets the reply parse even where it carries fields that the
                    // serialised models do not declare.
                    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
                }
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int) = rule.activity.getString(id)

    @Test
    fun guideGroupsEnabledTypesByCategoryWithUncategorisedLast() {
        GlobalContext.get().get<ScannerInput>().submit("sorthub://scan?code=X")
        // The reply's submission has no items, so the summary offers summary_create, which leads
        // to the edit screen that holds the guide action.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(s(R.string.summary_create)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(s(R.string.summary_create)).performClick()
        rule.onNodeWithContentDescription(s(R.string.action_waste_guide)).performClick()
        rule.waitForIdle()
        val order = listOf(
            "Recyklace", "Tříděný odpad", "Papír", "Noviny", "Sklo",
            "Nebezpečné", s(R.string.edit_guide_dangerous), "Baterie", s(R.string.edit_guide_other), "Pneumatiky",
        )
        // Each entry's top edge must be no lower than the one before it. The expected order is
        // each category with its description, then its types with their descriptions, the
        // dangerous category with the edit_guide_dangerous note, and the uncategorised types last.
        val tops = order.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("Azbest").assertDoesNotExist()
        rule.onNodeWithText("Zakázané").assertDoesNotExist()
        // After back, the guide is gone, and the add-type picker still offers Pneumatiky but not
        // Azbest.
        Espresso.pressBack()
        rule.waitForIdle()
        rule.onNodeWithText("Recyklace").assertDoesNotExist()
        rule.onNodeWithText(s(R.string.edit_add_type)).performClick()
        rule.onNodeWithText("Pneumatiky").assertExists()
        rule.onNodeWithText("Azbest").assertDoesNotExist()
    }
}
