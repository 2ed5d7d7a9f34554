/*
 * Robolectric tests that drive GameManager through initialization, choices, eating, nights,
 * endings, statistics and history, and that check GameState's own effects, night settlement,
 * endings and difficulty labels directly. GameManager keeps its game state, an initialized flag
 * and a history list across tests, so freshGameManager restores all three before each test.
 * Expected stats are compared as lists in the order stats() gives. The last test runs
 * GameLoopTest's scripted seven-day check and expects it to end early, on day 5.
 */
package com.belreria.mountainsurvival

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A turn through GameManager, GameState's rules beneath it, and the seven-day check. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {

    /** GameManager is a singleton that outlives a test: put it back as a new process has it. */
    @Before
    fun freshGameManager() {
        // isInitialized and gameHistory are private static fields, reached by reflection with a
        // null receiver; left alone, one test's initializeGame would let applyChoice succeed in
        // the next, and history would carry over.
        GameManager.setGameState(GameState())
        GameManager::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
        @Suppress("UNCHECKED_CAST")
        (GameManager::class.java.getDeclaredField("gameHistory").apply { isAccessible = true }.get(null) as MutableList<Any>).clear()
    }

    /**
     * Order: warmth, stamina, firewood, food, day, cabin integrity, hope.
     */
    private fun stats(s: GameState) = listOf(s.warmth, s.stamina, s.firewood, s.food, s.currentDay, s.cabinIntegrity, s.hope)

    @Test
    fun applyChoiceNeedsAnInitializedGame() {
        val result = GameManager.applyChoice(Choice("go", mapOf("warmth" to 10)))
        assertFalse(result.success)
        assertEquals("游戏未初始化", result.message)
        assertEquals(80, GameManager.getGameState().warmth)
    }

    @Test
    fun applyChoiceAppliesEffectsItemsAndStates() {
        GameManager.initializeGame()
        // initializeGame starts lower than GameState(): warmth 75 and stamina 90 rather than 80
        // and 100.
        assertEquals(listOf(75, 90, 5, 3, 1, 40, 45), stats(GameManager.getGameState()))

        // Traced: warmth 75+10=85; the string "-20" takes stamina 90 to 70; 2.7 lands hope on 47;
        // food 3+50 stops at 20; bogus is ignored and left out of stateChanges. Rope, both
        // rewarded and used, is gone, leaving signal_gun. hasTools and the unknown customFlag
        // become special states, the string note does not, and roofLeaking sets the field of that
        // name.
        val result = GameManager.applyChoice(Choice(
            "search",
            effects = mapOf("warmth" to 10, "stamina" to "-20", "hope" to 2.7, "food" to 50, "bogus" to 3),
            specialItemReward = "rope",
            specialItemGained = "signal_gun",
            specialItemUsed = "rope",
            specialEffects = mapOf("hasTools" to true, "roofLeaking" to true, "customFlag" to true, "note" to "x")
        ))
        assertTrue(result.success)
        assertEquals(
            mapOf("warmth" to (75 to 85), "stamina" to (90 to 70), "hope" to (45 to 47), "food" to (3 to 20)),
            result.stateChanges
        )
        assertEquals("signal_gun", result.specialItemGained)
        assertNull(result.gameOverResult)
        val state = GameManager.getGameState()
        assertEquals(setOf("signal_gun"), state.specialItems)
        assertTrue(state.hasSpecialState("hasTools"))
        assertTrue(state.hasSpecialState("customFlag"))
        assertFalse(state.hasSpecialState("note"))
        assertTrue(state.roofLeaking)

        // Warmth 85-100 clamps to 0, ending the game on day 1 as a loss.
        val over = GameManager.applyChoice(Choice("fall", mapOf("warmth" to -100))).gameOverResult!!
        assertTrue(over.isGameOver)
        assertFalse(over.isVictory)
        assertEquals("体温过低", over.reason)
        assertEquals(1, over.finalDay)
        assertEquals(0, over.finalStats.warmth)
    }

    @Test
    fun eatFoodWithAndWithoutFood() {
        GameManager.initializeGame()
        // Eating from 3 food leaves 2 and lifts hope from 45 to 50; stamina 90 stops at its cap of
        // 100, so the gain reported is 10.
        assertEquals(GameManager.EatResult(true, 1, 10, 2), GameManager.eatFood())
        assertEquals(50, GameManager.getGameState().hope)

        GameManager.setGameState(GameState(food = 0))
        assertEquals(GameManager.EatResult(false, 0, 0, 0), GameManager.eatFood())
        assertEquals(100, GameManager.getGameState().stamina)
    }

    @Test
    fun nightsBurnFirewoodOrCostWarmth() {
        GameManager.initializeGame()
        // The first night burns all 5 firewood and warms 75 to 85; the second has none, so warmth
        // falls 20 to 65. Stamina drops 12 each night, 90 to 66.
        assertEquals(GameManager.NightSettlementResult(5, 10, true, 85, 0), GameManager.performNightSettlement())
        assertEquals(GameManager.NightSettlementResult(0, -20, false, 65, 0), GameManager.performNightSettlement())
        assertEquals(66, GameManager.getGameState().stamina)

        GameManager.setGameState(GameState(roofLeaking = true))
        // performNightPhase also advances the day, 1 to 2, so advanceToNextDay then reaches 3. The
        // leaking roof costs 15 warmth against the fire's 10: 80+10-15=75.
        val night = GameManager.performNightPhase()
        assertEquals(
            GameManager.NightPhaseResult(1, 2, 5, 0, 5, 80, 75, -5, 100, 88, -12, true, true, 15),
            night
        )
        assertEquals(night.warmthBefore + 10 - night.roofLeakingWarmthLoss, night.warmthAfter)

        GameManager.advanceToNextDay()
        assertEquals(3, GameManager.getGameState().currentDay)
    }

    @Test
    fun gameStateNightSettlementBranches() {
        // Four firewood are not burned and warmth falls from 80 to 50 with the roof leaking;
        // stamina drops only 7 with cabin 70 and hope 80.
        val leakingSturdyHopeful = GameState(firewood = 4, roofLeaking = true, cabinIntegrity = 70, hope = 80)
        leakingSturdyHopeful.nightTimeSettlement()
        assertEquals(listOf(50, 93, 4), listOf(leakingSturdyHopeful.warmth, leakingSturdyHopeful.stamina, leakingSturdyHopeful.firewood))

        // All 5 firewood burn and warmth holds at 80, but stamina drops 17 with cabin 20 and hope
        // 20.
        val brokenHopeless = GameState(cabinIntegrity = 20, hope = 20)
        brokenHopeless.nightTimeSettlement()
        assertEquals(listOf(80, 83, 0), listOf(brokenHopeless.warmth, brokenHopeless.stamina, brokenHopeless.firewood))

        val frozen = GameState(warmth = 10, firewood = 0, roofLeaking = true, cabinIntegrity = 10, stamina = 5)
        frozen.nightTimeSettlement()
        assertEquals(listOf(0, 0), listOf(frozen.warmth, frozen.stamina))
    }

    @Test
    fun gameStateEffectsStayInBoundsAndEatingNeedsFood() {
        val state = GameState()
        // Clamped: warmth stops at 100, stamina at 0, firewood at 50, food at 0, hope and
        // cabin_integrity at 100; the unknown key does nothing.
        state.applyEffects(mapOf("warmth" to 50, "stamina" to -150, "firewood" to 100, "food" to -10, "hope" to 60, "cabin_integrity" to 70, "unknown" to 5))
        assertEquals(listOf(100, 0, 50, 0, 1, 100, 100), stats(state))
        assertFalse(state.eat())
        assertEquals(listOf(100, 0, 50, 0, 1, 100, 100), stats(state))

        // Eating takes stamina 50 to 85, uses the last food and caps hope at 100.
        val hungry = GameState(stamina = 50, food = 1, hope = 98)
        assertTrue(hungry.eat())
        assertEquals(listOf(85, 0, 100), listOf(hungry.stamina, hungry.food, hungry.hope))
    }

    @Test
    fun gameStateEndingsAndDifficulty() {
        // Day 7 is still in play; on day 8 survival ends the game, but a stat at 0 is checked
        // first, so warmth 0 on day 8 is a loss. Hope 80 with signal_gun, hope 80 without, 40 and
        // 39 pick the survival endings.
        assertEquals(false to "", GameState(currentDay = 7).checkGameOver())
        assertEquals(true to "体温过低", GameState(warmth = 0, currentDay = 8).checkGameOver())
        assertEquals(true to "体力耗尽", GameState(stamina = 0).checkGameOver())
        assertEquals(true to "绝望而死", GameState(hope = 0).checkGameOver())
        assertEquals(true to "完美救援", GameState(currentDay = 8, hope = 80, specialItems = mutableSetOf("signal_gun")).checkGameOver())
        assertEquals(true to "坚强意志", GameState(currentDay = 8, hope = 80).checkGameOver())
        assertEquals(true to "成功存活", GameState(currentDay = 8, hope = 40).checkGameOver())
        assertEquals(true to "勉强存活", GameState(currentDay = 8, hope = 39).checkGameOver())

        assertEquals("良好", GameState().getSurvivalDifficulty())
        assertEquals("优秀", GameState(warmth = 100, stamina = 100, food = 4, hope = 95).getSurvivalDifficulty())
        assertEquals("困难", GameState(stamina = 50, food = 0, firewood = 0, warmth = 60).getSurvivalDifficulty())
        assertEquals("危险", GameState(warmth = 0, stamina = 0, firewood = 0, food = 0, hope = 60).getSurvivalDifficulty())
        assertEquals("绝望", GameState(0, 0, 0, 0, 1, 0, 99).getSurvivalDifficulty())
    }

    @Test
    fun gameOverReasonsResultAndVictory() {
        fun reason(s: GameState): Pair<Boolean, String> {
            GameManager.setGameState(s)
            return GameManager.checkGameOver() to GameManager.getGameOverReason()
        }
        // GameManager's endings add finer cases: hope 85 with warmth 70 and stamina 60 gives 完美生存,
        // hope 20 gives 绝望生存, and hope 30 splits on cabin integrity, 10 giving 废墟求生 and 20 giving
        // 勉强存活.
        assertEquals(false to "游戏进行中", reason(GameState(currentDay = 7)))
        assertEquals(true to "体温过低", reason(GameState(warmth = 0, currentDay = 8)))
        assertEquals(true to "体力耗尽", reason(GameState(stamina = 0)))
        assertEquals(true to "绝望而死", reason(GameState(hope = 0)))
        val day8 = GameState(currentDay = 8, warmth = 60, stamina = 50)
        assertEquals(true to "完美救援", reason(day8.copy(hope = 80, specialItems = mutableSetOf("signal_gun"))))
        assertEquals(true to "完美生存", reason(day8.copy(hope = 85, warmth = 70, stamina = 60)))
        assertEquals(true to "坚强意志", reason(day8.copy(hope = 70)))
        assertEquals(true to "成功存活", reason(day8.copy(hope = 40, cabinIntegrity = 30)))
        assertEquals(true to "绝望生存", reason(day8.copy(hope = 20)))
        assertEquals(true to "废墟求生", reason(day8.copy(hope = 30, cabinIntegrity = 10)))
        assertEquals(true to "勉强存活", reason(day8.copy(hope = 30, cabinIntegrity = 20)))

        // On day 8 victory holds at hope 50 but not at hope 75; before day 8 there is no result at
        // all.
        GameManager.setGameState(GameState(currentDay = 8, hope = 50))
        assertTrue(GameManager.getGameOverResult()!!.isVictory)
        assertTrue(GameManager.isVictory())
        GameManager.setGameState(GameState(currentDay = 8, hope = 75))
        assertFalse(GameManager.getGameOverResult()!!.isVictory)
        GameManager.setGameState(GameState(currentDay = 7))
        assertNull(GameManager.getGameOverResult())
        assertFalse(GameManager.isVictory())
    }

    @Test
    fun statisticsAndHistoryFollowTheTurns() {
        GameManager.initializeGame()
        GameManager.applyChoice(Choice("gather", mapOf("firewood" to 8)))
        GameManager.eatFood()
        GameManager.performNightSettlement()
        // History holds the start entry, then one entry per action in call order.
        assertEquals(
            listOf("游戏开始", "应用选择: gather", "进食", "夜晚结算"),
            GameManager.getGameHistory().map { it.description }
        )
        assertEquals(GameManager.GameStatistics(1, 1, 0, 85, 75, 100, 88, 8, 1), GameManager.getGameStatistics())

        GameManager.resetGame()
        assertEquals(listOf(75, 90, 5, 3, 1, 40, 45), stats(GameManager.getGameState()))
        assertEquals(1, GameManager.getGameHistory().size)
    }

    @Test
    fun sevenDayCheckPlaysUntilTheGameEnds() {
        // Five days are played and day 5 ends the run with stamina exhausted; the final day
        // counter reads 6.
        val result = GameLoopTest.runGameLoopTest()
        assertTrue(result.issues.toString(), result.success)
        assertEquals(listOf(1, 2, 3, 4, 5), result.dayResults.map { it.day })
        assertEquals(listOf(false, false, false, false, true), result.dayResults.map { it.isGameOver })
        assertEquals("体力耗尽", result.dayResults.last().gameOverReason)
        assertEquals(90, result.initialState.stamina)
        assertEquals(listOf(100, 0, 20, 3, 6, 40, 45), stats(result.finalState))
    }
}
