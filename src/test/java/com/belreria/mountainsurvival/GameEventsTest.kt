/*
 * Robolectric tests for GameEngine's event loading, lookup, validation and statistics, and for
 * GameEventUtils' rules on when a choice can be picked. The shipped events.json is read through
 * the application context; other inputs come from contextWithEvents, which packs one JSON text
 * into a throwaway asset package so loadEvents reads it in place of the real file. Choice rules
 * are checked through available(), against GameState defaults or a state built per case.
 */
package com.belreria.mountainsurvival

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** GameEngine's events and GameEventUtils' choice rules. */
@RunWith(RobolectricTestRunner::class)
class GameEventsTest {

    /** A context whose assets hold only this events.json (none when null). */
    @Suppress("DEPRECATION")
    private fun contextWithEvents(json: String?): Context {
        // The temp file is a zip laid out like a package, entries under assets/, so AssetManager
        // can add it as an asset path; for null JSON the only entry is other.json, leaving
        // events.json absent.
        val apk = File.createTempFile("events", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(if (json == null) "assets/other.json" else "assets/events.json"))
            zip.write((json ?: "{}").toByteArray())
            zip.closeEntry()
        }
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        // Only getAssets() is overridden, so loadEvents reads the temp package while everything
        // else comes from the real application.
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
    }

    @Test
    fun loadsShippedEventsIntoAValidMap() {
        val events = GameEngine.loadEvents(RuntimeEnvironment.getApplication())
        assertEquals(setOf("day1_start", "day1_night", "day2_start"), events.keys)
        assertTrue(GameEngine.hasEvent(events, "day1_night"))
        assertFalse(GameEngine.hasEvent(events, "day9"))
        assertNull(GameEngine.getEvent(events, "day9"))
        val first = GameEngine.getEvent(events, "day1_start")!!
        assertEquals("day1_night", first.choices[0].nextEventId)
        assertEquals(mapOf("hasTools" to true), first.choices[1].requirements)
        assertEquals(emptyList<String>(), GameEngine.validateEventMap(events))
        // Three events with six choices in all give the 2.0 average.
        assertEquals(
            mapOf(
                "totalEvents" to 3, "totalChoices" to 6, "averageChoicesPerEvent" to 2.0,
                "eventsWithRandomChoices" to 0, "eventsWithDirectEffects" to 1, "choicesWithRequirements" to 2
            ),
            GameEngine.getEventMapStatistics(events)
        )
    }

    @Test
    fun dropsBlankIdsAndKeepsTheLastDuplicate() {
        // The blank id " " is skipped, and the second "a" replaces the first.
        val events = GameEngine.loadEvents(contextWithEvents(
            """{"events": [{"id": " ", "text": "blank"}, {"id": "a", "text": "first"}, {"id": "a", "text": "second"}]}"""
        ))
        assertEquals(setOf("a"), events.keys)
        assertEquals("second", events.getValue("a").text)
    }

    @Test
    fun unusableFilesGiveAnEmptyMap() {
        // A missing file, empty text, broken JSON, no events key, an empty list and a JSON null
        // must each give an empty map rather than throw.
        for (json in listOf(null, "", "{not json", """{"other": []}""", """{"events": []}""", "null")) {
            assertEquals("for $json", emptyMap<String, GameEvent>(), GameEngine.loadEvents(contextWithEvents(json)))
        }
    }

    @Test
    fun validateEventMapReportsEachFault() {
        // Event a yields two messages, blank text and no choices; event b yields one for the
        // unknown target and one for the empty text, while "stay", with no nextEventId, yields
        // none. Messages come in event order, then choice order.
        val events = mapOf(
            "a" to GameEvent("a", " "),
            "b" to GameEvent("b", "text", listOf(Choice("go", nextEventId = "nowhere"), Choice("", nextEventId = "a"), Choice("stay")))
        )
        assertEquals(
            listOf(
                "事件 a 的文本为空",
                "事件 a 没有任何选择",
                "事件 b 的选择 'go' 引用了不存在的事件: nowhere",
                "事件 b 包含空的选择文本"
            ),
            GameEngine.validateEventMap(events)
        )
    }

    @Test
    fun eventLoadedWithoutChoicesIsReportedNotThrown() {
        // A JSON event with no choices array still loads, with zero choices, and the gap shows up
        // as a validation message and a false validateEvent.
        val events = GameEngine.loadEvents(contextWithEvents("""{"events": [{"id": "a", "text": "alone"}]}"""))
        assertEquals(listOf("事件 a 没有任何选择"), GameEngine.validateEventMap(events))
        assertEquals(0, GameEngine.getEventMapStatistics(events)["totalChoices"])
        assertFalse(GameEventUtils.validateEvent(events.getValue("a")))
    }

    private fun available(requirements: Map<String, Any>?, state: GameState = GameState()) =
        GameEventUtils.isChoiceAvailable(Choice("c", requirements = requirements), state)

    @Test
    fun choiceNeedsItsStats() {
        assertTrue(available(null))
        // GameState() holds stamina 100, warmth 80, firewood 5 and food 3, so each minimum here is
        // met exactly; numbers pass as Int, Double, String or Long, and unknown keys are ignored.
        // One above each stat fails below.
        assertTrue(available(mapOf("stamina" to 100, "warmth" to 80.0, "firewood" to "5", "food" to 3L, "unknown" to 9)))
        assertFalse(available(mapOf("stamina" to 101)))
        assertFalse(available(mapOf("warmth" to 81)))
        assertFalse(available(mapOf("firewood" to "6")))
        assertFalse(available(mapOf("food" to 4)))
    }

    @Test
    fun choiceNeedsItsItemsAndFlags() {
        val state = GameState(specialItems = mutableSetOf("rope"))
        // With only rope owned: non-string entries in a specialItems list don't count, every
        // string named in that list is needed, and a single special_items or special_item name
        // must be owned.
        assertTrue(available(mapOf("specialItems" to listOf("rope", 3), "special_item" to "rope"), state))
        assertFalse(available(mapOf("special_items" to "map"), state))
        assertFalse(available(mapOf("specialItems" to listOf("rope", "map")), state))
        assertFalse(available(mapOf("special_item" to "map"), state))

        // A boolean flag requirement must equal hasSpecialState, so false passes only while the
        // state is unset.
        assertFalse(available(mapOf("hasTools" to true), state))
        assertTrue(available(mapOf("hasTools" to false), state))
        state.setSpecialState("hasTools", true)
        assertTrue(available(mapOf("hasTools" to true), state))
        assertFalse(available(mapOf("hasTools" to false), state))
    }

    @Test
    fun choiceDayBoundsAreInclusive() {
        // min_day 3 and max_day 5 admit days 3 through 5 and reject 2 and 6.
        val bounds = mapOf("min_day" to 3, "max_day" to 5)
        assertEquals(
            listOf(false, true, true, false),
            listOf(2, 3, 5, 6).map { available(bounds, GameState(currentDay = it)) }
        )
    }

    @Test
    fun validateEventNeedsIdTextAndNamedChoices() {
        val choices = listOf(Choice("go"))
        assertTrue(GameEventUtils.validateEvent(GameEvent("a", "text", choices)))
        assertFalse(GameEventUtils.validateEvent(GameEvent(" ", "text", choices)))
        assertFalse(GameEventUtils.validateEvent(GameEvent("a", "", choices)))
        assertFalse(GameEventUtils.validateEvent(GameEvent("a", "text")))
        assertFalse(GameEventUtils.validateEvent(GameEvent("a", "text", listOf(Choice("go"), Choice(" ")))))
    }
}
