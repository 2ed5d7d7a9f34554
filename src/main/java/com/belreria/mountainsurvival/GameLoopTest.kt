/*
 * Drives GameManager through up to seven simulated days, and records state snapshots along the
 * way. Each day applies a fixed test choice (stamina -10, firewood +8), runs the night phase and
 * checks for game over. The results are gathered into DayTestResult entries inside one
 * GameLoopTestResult. The loop stops early when a choice fails or the game ends, and any exception
 * becomes a failed result. Because runGameLoopTest calls initializeGame and then mutates
 * GameManager's shared state, that state is altered when the test returns.
 */
package com.belreria.mountainsurvival

import android.util.Log

/**
 * 游戏循环测试工具
 * 用于验证游戏循环是否能正常工作
 */
object GameLoopTest {
    
    /**
     * success is true only when issues is empty, and exception is set only on the catch path.
     */
    data class GameLoopTestResult(
        val success: Boolean,
        val totalTimeMs: Long,
        val issues: List<String>,
        val initialState: GameState,
        val dayResults: List<DayTestResult>,
        val finalState: GameState,
        val exception: Exception? = null
    )
    
    /**
     * The three states are taken before the choice, after it and after the night phase, so
     * comparing neighbours isolates each step's effect; gameOverReason is null whenever isGameOver
     * is false.
     */
    data class DayTestResult(
        val day: Int,
        val dayStartState: GameState,
        val afterChoiceState: GameState,
        val afterNightState: GameState,
        val nightResult: GameManager.NightPhaseResult,
        val isGameOver: Boolean,
        val gameOverReason: String?
    )
    
    /**
     * 运行完整的游戏循环测试
     */
    fun runGameLoopTest(): GameLoopTestResult {
        Log.d("GameLoopTest", "开始游戏循环测试...")
        
        /**
         * Wall-clock start; totalTimeMs covers initialization, every simulated day and the logging
         * in between.
         */
        val startTime = System.currentTimeMillis()
        val issues = mutableListOf<String>()
        val dayResults = mutableListOf<DayTestResult>()
        
        try {
            // 初始化游戏
            GameManager.initializeGame()
            val initialState = GameManager.getGameState().copy()
            
            Log.d("GameLoopTest", "初始状态: $initialState")
            
            // 测试7天循环
            for (day in 1..7) {
                Log.d("GameLoopTest", "测试第 $day 天...")
                
                val dayStartState = GameManager.getGameState().copy()
                
                // 应用测试选择
                val testChoice = Choice(
                    text = "测试选择 - 第${day}天",
                    effects = mapOf("stamina" to -10, "firewood" to 8)
                )
                
                val choiceResult = GameManager.applyChoice(testChoice)
                if (!choiceResult.success) {
                    issues.add("第${day}天选择应用失败: ${choiceResult.message}")
                    // A rejected choice is recorded as an issue and ends the loop, so success
                    // turns false and dayResults holds only the days before it.
                    break
                }
                
                val afterChoiceState = GameManager.getGameState().copy()
                
                // 执行夜间阶段
                val nightResult = GameManager.performNightPhase()
                val afterNightState = GameManager.getGameState().copy()
                
                // 检查游戏结束
                val isGameOver = GameManager.checkGameOver()
                val gameOverReason = if (isGameOver) GameManager.getGameOverReason() else null
                
                dayResults.add(DayTestResult(
                    day = day,
                    dayStartState = dayStartState,
                    afterChoiceState = afterChoiceState,
                    afterNightState = afterNightState,
                    nightResult = nightResult,
                    isGameOver = isGameOver,
                    gameOverReason = gameOverReason
                ))
                
                Log.d("GameLoopTest", "第${day}天完成: 体温=${afterNightState.warmth}, 木柴=${afterNightState.firewood}, 游戏结束=$isGameOver")
                
                // Game over is not an issue: a run that ends on day 3 with every choice applied
                // still reports success.
                if (isGameOver) {
                    Log.d("GameLoopTest", "游戏在第${day}天结束: $gameOverReason")
                    break
                }
            }
            
            val totalTime = System.currentTimeMillis() - startTime
            val finalState = GameManager.getGameState().copy()
            
            return GameLoopTestResult(
                success = issues.isEmpty(),
                totalTimeMs = totalTime,
                issues = issues,
                initialState = initialState,
                dayResults = dayResults,
                finalState = finalState
            )
            
        } catch (e: Exception) {
            Log.e("GameLoopTest", "游戏循环测试异常", e)
            issues.add("游戏循环测试异常: ${e.message}")
            // Here initialState is read after the failure, so it shows the current state rather
            // than the state at the start; dayResults keeps the days finished before the
            // exception.
            return GameLoopTestResult(
                success = false,
                totalTimeMs = System.currentTimeMillis() - startTime,
                issues = issues,
                initialState = GameManager.getGameState().copy(),
                dayResults = dayResults,
                finalState = GameManager.getGameState().copy(),
                exception = e
            )
        }
    }
    
    /**
     * Result shape holding a success flag, the issues found and an optional exception.
     */
    data class GameOverTestResult(
        val success: Boolean,
        val issues: List<String>,
        val exception: Exception? = null
    )
}
