/*
 * Holds one shared game state and drives the survival rules through it: initialization, applying a
 * choice's effects, eating, night settlement, day advance and ending checks. Every state-changing
 * step records a snapshot in a bounded history, and the statistics are rebuilt by walking that
 * history. initializeGame must run before applyChoice, which refuses to act until then. The other
 * operations work on whatever state is present, including one supplied through setGameState.
 */
package com.belreria.mountainsurvival

import android.util.Log

/**
 * 游戏管理器
 * 负责游戏逻辑处理和状态管理
 */
object GameManager {
    
    // 当前游戏状态
    private var gameState = GameState()
    
    // 游戏历史记录
    private val gameHistory = mutableListOf<GameStateSnapshot>()
    
    // 游戏是否已初始化
    private var isInitialized = false
    
    /**
     * 显式初始化游戏
     */
    fun initializeGame() {
        Log.d(TAG, "初始化游戏状态...")
        // Replaces the whole state object and clears the history before the first snapshot, so
        // history always begins with the start entry.
        gameState = GameState(75, 90, 5, 3, 1, 40, 45, mutableSetOf(), false)
        gameHistory.clear()
        saveStateSnapshot("游戏开始")
        isInitialized = true
        Log.d(TAG, "游戏初始化完成: $gameState")
    }
    
    /**
     * 重置游戏到初始状态
     */
    fun resetGame() {
        // The explicit clear and flag reset are repeated inside initializeGame, so the outcome
        // matches a direct initializeGame call.
        Log.d(TAG, "重置游戏")
        gameHistory.clear()
        isInitialized = false
        initializeGame()
    }
    
    /**
     * 获取当前游戏状态
     */
    fun getGameState(): GameState = gameState
    
    /**
     * 设置游戏状态
     */
    fun setGameState(newState: GameState) {
        Log.d(TAG, "设置游戏状态: $newState")
        // Takes no snapshot and leaves isInitialized unchanged, so a state set before
        // initialization still makes applyChoice refuse.
        this.gameState = newState
    }
    
    /**
     * 应用选择效果
     */
    fun applyChoice(choice: Choice): ChoiceResult {
        // The guard relies only on the flag, so a choice made before initializeGame or resetGame
        // leaves the state untouched.
        if (!isInitialized) {
            Log.w(TAG, "游戏未初始化，无法应用选择")
            return ChoiceResult(false, "游戏未初始化", emptyMap())
        }
        
        Log.d(TAG, "应用选择: ${choice.text}")
        Log.d(TAG, "选择效果: ${choice.effects}")
        
        // 记录应用前的状态
        val beforeState = gameState.copy()
        
        // 应用基本效果
        val effectsApplied = mutableMapOf<String, Pair<Int, Int>>() // 属性 -> (之前值, 之后值)
        
        // Each effect is applied one property at a time so its before and after values can be read
        // around it. A property only enters the change map when its value really moved. An unknown
        // name reads 0 before and after, so it is never recorded.
        choice.effects.forEach { (property, value) ->
            val beforeValue = getPropertyValue(property)
            val convertedValue = convertToInt(value)
            gameState.applyEffects(mapOf(property to convertedValue))
            val afterValue = getPropertyValue(property)
            
            if (beforeValue != afterValue) {
                effectsApplied[property] = Pair(beforeValue, afterValue)
                // The logged change is the converted request, not after minus before, so the two
                // can differ when the state adjusts the result.
                Log.d(TAG, "属性 $property: $beforeValue -> $afterValue (变化: ${if (convertedValue >= 0) "+$convertedValue" else "$convertedValue"})")
            }
        }
        
        // 应用特殊物品奖励
        var specialItemGained: String? = null
        // Both reward fields add to the same set. If both bring new items, the second overwrites
        // specialItemGained, so only one is reported. An item already held makes add return false
        // and is not reported.
        choice.specialItemReward?.let { item ->
            if (gameState.specialItems.add(item)) {
                specialItemGained = item
                Log.d(TAG, "获得特殊物品: $item")
            }
        }
        // 处理特殊物品获得字段
        choice.specialItemGained?.let { item ->
            if (gameState.specialItems.add(item)) {
                specialItemGained = item
                Log.d(TAG, "获得特殊物品: $item")
            }
        }
        
        // 应用特殊物品使用
        choice.specialItemUsed?.let { item ->
            if (gameState.specialItems.remove(item)) {
                Log.d(TAG, "使用特殊物品: $item")
            } else {
                Log.w(TAG, "尝试使用不存在的特殊物品: $item")
            }
        }
        
        // 应用特殊状态效果
        choice.specialEffects?.forEach { (effect, value) ->
            when (effect) {
                "knowsBackupShelter", "hasSurvivalKnowledge", "hasRescueDevice", 
                "hasBackupShelter", "hasTools", "signalFired", "inBackupShelter", "hasTrap" -> {
                    // Values for these listed keys must be Boolean; any other value, null
                    // included, makes the cast throw before the snapshot is taken.
                    gameState.setSpecialState(effect, value as Boolean)
                    Log.d(TAG, "设置特殊状态: $effect = $value")
                }
                "roofLeaking" -> {
                    gameState.roofLeaking = value as Boolean
                    Log.d(TAG, "设置屋顶漏雪状态: $value")
                }
                else -> {
                    // 处理未知的特殊效果
                    if (value is Boolean) {
                        // Unknown keys with Boolean values still become special states; anything
                        // else is only logged and dropped.
                        gameState.setSpecialState(effect, value)
                        Log.d(TAG, "设置特殊状态: $effect = $value")
                    } else {
                        Log.w(TAG, "未知的特殊效果: $effect = $value")
                    }
                }
            }
        }
        
        // 记录状态快照
        saveStateSnapshot("应用选择: ${choice.text}")
        
        // 检查游戏是否结束
        val gameOverResult = getGameOverResult()
        
        return ChoiceResult(
            success = true,
            message = "选择应用成功",
            stateChanges = effectsApplied,
            specialItemGained = specialItemGained,
            gameOverResult = gameOverResult
        ).also {
            Log.d(TAG, "选择应用完成: ${it.message}")
        }
    }
    
    /**
     * 进行吃食物操作
     */
    fun eatFood(): EatResult {
        val beforeFood = gameState.food
        val beforeStamina = gameState.stamina
        
        // The snapshot is saved only when eat reports success, so a failed meal leaves no history
        // entry.
        val success = gameState.eat()
        
        if (success) {
            saveStateSnapshot("进食")
            Log.d(TAG, "进食成功: 食物 $beforeFood -> ${gameState.food}, 体力 $beforeStamina -> ${gameState.stamina}")
        } else {
            Log.d(TAG, "进食失败: 没有食物")
        }
        
        return EatResult(
            success = success,
            foodUsed = if (success) 1 else 0,
            staminaGained = if (success) gameState.stamina - beforeStamina else 0,
            remainingFood = gameState.food
        )
    }
    
    /**
     * 将不同类型的值转换为整数
     */
    private fun convertToInt(value: Any?): Int {
        // Doubles and floats truncate toward zero, so -2.7 becomes -2. A Long keeps only its low
        // 32 bits. A non-numeric string or null gives 0, which changes nothing.
        return when (value) {
            is Int -> value
            is Double -> value.toInt()
            is Float -> value.toInt()
            is Long -> value.toInt()
            is String -> value.toIntOrNull() ?: 0
            else -> 0
        }
    }
    
    /**
     * 检查游戏是否结束
     */
    fun checkGameOver(): Boolean {
        // currentDay above 7 ends the game, so day 8 is the first day past the end.
        val gameOver = gameState.warmth <= 0 || 
                       gameState.stamina <= 0 || 
                       gameState.hope <= 0 || 
                       gameState.currentDay > 7
        
        if (gameOver) {
            // Conditions are checked in order, so warmth 0 and stamina 0 together report low body
            // temperature. The result is only logged; callers get just the Boolean.
            val reason = when {
                gameState.warmth <= 0 -> "体温过低"
                gameState.stamina <= 0 -> "体力耗尽"
                gameState.hope <= 0 -> "绝望而死"
                gameState.currentDay > 7 -> getGameOverReason()
                else -> "未知原因"
            }
            Log.d(TAG, "游戏结束检测: $gameOver, 原因: $reason")
        }
        
        return gameOver
    }
    
    /**
     * 获取游戏结束原因
     */
    fun getGameOverReason(): String {
        return when {
            gameState.warmth <= 0 -> "体温过低"
            gameState.stamina <= 0 -> "体力耗尽"
            gameState.hope <= 0 -> "绝望而死"
            // Endings are tried top to bottom and the first match wins. For example, hope 90,
            // warmth 65, stamina 55 without signal_gun fails the first two tiers and yields the
            // third. Hope 30 with cabinIntegrity 5 skips the hope tiers and reaches the ruin
            // ending.
            gameState.currentDay > 7 -> {
                when {
                    gameState.hope >= 80 && gameState.specialItems.contains("signal_gun") && gameState.warmth >= 60 && gameState.stamina >= 50 -> "完美救援"
                    gameState.hope >= 85 && gameState.warmth >= 70 && gameState.stamina >= 60 -> "完美生存"
                    gameState.hope >= 70 -> "坚强意志"
                    gameState.hope >= 40 && gameState.cabinIntegrity >= 30 -> "成功存活"
                    gameState.hope <= 20 -> "绝望生存"
                    gameState.cabinIntegrity <= 10 -> "废墟求生"
                    else -> "勉强存活"
                }
            }
            else -> "游戏进行中"
        }
    }
    
    /**
     * 获取游戏结束详细结果
     */
    fun getGameOverResult(): GameOverResult? {
        val gameOverCheck = gameState.checkGameOver()
        
        if (gameOverCheck.first) {
            // Victory is reported only when the reason string equals this exact text; any other
            // ending counts as non-victory.
            val isVictory = gameOverCheck.second == "成功存活"
            return GameOverResult(
                isGameOver = true,
                isVictory = isVictory,
                reason = gameOverCheck.second,
                finalDay = gameState.currentDay,
                finalStats = gameState.copy()
            )
        }
        
        return null
    }
    
    /**
     * 检查是否胜利
     */
    fun isVictory(): Boolean {
        // Hope is not checked here. Day 8 with warmth 1, stamina 1 and hope 0 returns true, while
        // checkGameOver would report despair.
        return gameState.currentDay > 7 && gameState.warmth > 0 && gameState.stamina > 0
    }
    
    /**
     * 进入下一天
     */
    fun advanceToNextDay() {
        // Advances the day without night settlement; performNightPhase already does both, so
        // calling both moves two days.
        gameState.currentDay += 1
        saveStateSnapshot("进入第 ${gameState.currentDay} 天")
        Log.d(TAG, "进入第 ${gameState.currentDay} 天")
    }
    
    /**
     * 执行夜晚结算
     */
    fun performNightSettlement(): NightSettlementResult {
        Log.d(TAG, "执行夜晚结算...")
        
        val warmthBefore = gameState.warmth
        val firewoodBefore = gameState.firewood
        
        gameState.nightTimeSettlement()
        
        val warmthChange = gameState.warmth - warmthBefore
        // Consumption is measured as the real drop, unlike performNightPhase, which reports a
        // fixed figure.
        val firewoodUsed = firewoodBefore - gameState.firewood
        
        saveStateSnapshot("夜晚结算")
        
        val result = NightSettlementResult(
            firewoodUsed = firewoodUsed,
            warmthChange = warmthChange,
            hadFirewood = firewoodBefore >= 5,
            finalWarmth = gameState.warmth,
            finalFirewood = gameState.firewood
        )
        
        Log.d(TAG, "夜晚结算完成: $result")
        return result
    }
    
    /**
     * 执行夜晚阶段
     */
    fun performNightPhase(): NightPhaseResult {
        Log.d(TAG, "执行夜晚阶段...")
        
        val dayBefore = gameState.currentDay
        val warmthBefore = gameState.warmth
        val firewoodBefore = gameState.firewood
        val staminaBefore = gameState.stamina
        
        // 执行完整的夜晚结算（包括隐藏数值影响）
        gameState.nightTimeSettlement()
        Log.d(TAG, "执行完整夜晚结算，包括隐藏数值影响")
        
        // 进入下一天
        gameState.currentDay += 1
        
        saveStateSnapshot("夜晚阶段结束，进入第 ${gameState.currentDay} 天")
        
        val result = NightPhaseResult(
            dayBefore = dayBefore,
            dayAfter = gameState.currentDay,
            firewoodBefore = firewoodBefore,
            firewoodAfter = gameState.firewood,
            firewoodUsed = if (firewoodBefore >= 5) 5 else 0,
            warmthBefore = warmthBefore,
            warmthAfter = gameState.warmth,
            warmthChange = gameState.warmth - warmthBefore,
            staminaBefore = staminaBefore,
            staminaAfter = gameState.stamina,
            staminaChange = gameState.stamina - staminaBefore,
            hadEnoughFirewood = firewoodBefore >= 5,
            roofLeaking = gameState.roofLeaking,
            roofLeakingWarmthLoss = if (gameState.roofLeaking) 15 else 0
        )
        
        Log.d(TAG, "夜晚阶段完成: $result")
        return result
    }
    
    /**
     * 获取游戏统计信息
     */
    fun getGameStatistics(): GameStatistics {
        val currentDay = gameState.currentDay
        // Counts only the choice snapshots; once the history is trimmed to 100 entries this
        // undercounts.
        val totalChoicesMade = gameHistory.count { it.description.startsWith("应用选择: ") }
        val specialItemsCollected = gameState.specialItems.size
        // The current state is used only when history is empty, as before the first
        // initialization.
        val maxWarmthReached = gameHistory.maxOfOrNull { it.state.warmth } ?: gameState.warmth
        val minWarmthReached = gameHistory.minOfOrNull { it.state.warmth } ?: gameState.warmth
        val maxStaminaReached = gameHistory.maxOfOrNull { it.state.stamina } ?: gameState.stamina
        val minStaminaReached = gameHistory.minOfOrNull { it.state.stamina } ?: gameState.stamina
        val totalFirewoodCollected = calculateTotalFirewoodCollected()
        val totalFoodConsumed = calculateTotalFoodConsumed()
        
        return GameStatistics(
            currentDay = currentDay,
            totalChoicesMade = totalChoicesMade,
            specialItemsCollected = specialItemsCollected,
            maxWarmthReached = maxWarmthReached,
            minWarmthReached = minWarmthReached,
            maxStaminaReached = maxStaminaReached,
            minStaminaReached = minStaminaReached,
            totalFirewoodCollected = totalFirewoodCollected,
            totalFoodConsumed = totalFoodConsumed
        )
    }
    
    /**
     * 获取游戏历史记录
     */
    fun getGameHistory(): List<GameStateSnapshot> = gameHistory.toList()
    
    /**
     * 保存状态快照
     */
    private fun saveStateSnapshot(description: String) {
        val snapshot = GameStateSnapshot(
            timestamp = System.currentTimeMillis(),
            description = description,
            state = gameState.copy()
        )
        gameHistory.add(snapshot)
        
        // 限制历史记录大小，只保留最近100条
        if (gameHistory.size > 100) {
            gameHistory.removeAt(0)
        }
    }
    
    /**
     * 计算总共收集的木柴数量
     */
    private fun calculateTotalFirewoodCollected(): Int {
        var total = 0
        // Only increases between consecutive snapshots count. Firewood 10, 7, 12 gives 5; a gain
        // and a use inside one step cancel out before they are seen.
        for (i in 1 until gameHistory.size) {
            val currentFirewood = gameHistory[i].state.firewood
            val previousFirewood = gameHistory[i - 1].state.firewood
            if (currentFirewood > previousFirewood) {
                total += currentFirewood - previousFirewood
            }
        }
        return total
    }
    
    /**
     * 计算总共消耗的食物数量
     */
    private fun calculateTotalFoodConsumed(): Int {
        var total = 0
        // Sums only decreases. Food 5, 4, 6, 3 gives 1 + 3 = 4.
        for (i in 1 until gameHistory.size) {
            val currentFood = gameHistory[i].state.food
            val previousFood = gameHistory[i - 1].state.food
            if (currentFood < previousFood) {
                total += previousFood - currentFood
            }
        }
        return total
    }
    
    /**
     * 根据属性名获取属性值
     */
    private fun getPropertyValue(property: String): Int {
        // Cabin integrity uses a snake_case key unlike the others. Unknown names read as 0, which
        // applyChoice relies on to skip them.
        return when (property) {
            "warmth" -> gameState.warmth
            "stamina" -> gameState.stamina
            "hope" -> gameState.hope
            "cabin_integrity" -> gameState.cabinIntegrity
            "currentDay" -> gameState.currentDay
            "food" -> gameState.food
            "firewood" -> gameState.firewood
            else -> 0
        }
    }
    
    // 数据类定义
    data class ChoiceResult(
        val success: Boolean,
        val message: String,
        val stateChanges: Map<String, Pair<Int, Int>>, // 属性 -> (之前值, 之后值)
        val specialItemGained: String? = null,
        val gameOverResult: GameOverResult? = null
    )
    
    /**
     * On failure every field but remainingFood is 0 or false.
     */
    data class EatResult(
        val success: Boolean,
        val foodUsed: Int,
        val staminaGained: Int,
        val remainingFood: Int
    )
    
    /**
     * finalStats is the copy taken when the ending was detected, so later changes to the live
     * state do not show in it.
     */
    data class GameOverResult(
        val isGameOver: Boolean,
        val isVictory: Boolean,
        val reason: String,
        val finalDay: Int,
        val finalStats: GameState
    )
    
    /**
     * One history entry. The description prefix is what getGameStatistics matches to count
     * choices.
     */
    data class GameStateSnapshot(
        val timestamp: Long,
        val description: String,
        val state: GameState
    )
    
    /**
     * All values are derived from the current state and the bounded history, so they reflect at
     * most the last 100 snapshots.
     */
    data class GameStatistics(
        val currentDay: Int,
        val totalChoicesMade: Int,
        val specialItemsCollected: Int,
        val maxWarmthReached: Int,
        val minWarmthReached: Int,
        val maxStaminaReached: Int,
        val minStaminaReached: Int,
        val totalFirewoodCollected: Int,
        val totalFoodConsumed: Int
    )
    
    /**
     * Returned by performNightSettlement, which leaves the day unchanged.
     */
    data class NightSettlementResult(
        val firewoodUsed: Int,
        val warmthChange: Int,
        val hadFirewood: Boolean,
        val finalWarmth: Int,
        val finalFirewood: Int
    )
    
    /**
     * Fields ending in Change are after minus before. firewoodUsed and roofLeakingWarmthLoss are
     * the fixed figures set in performNightPhase.
     */
    data class NightPhaseResult(
        val dayBefore: Int,
        val dayAfter: Int,
        val firewoodBefore: Int,
        val firewoodAfter: Int,
        val firewoodUsed: Int,
        val warmthBefore: Int,
        val warmthAfter: Int,
        val warmthChange: Int,
        val staminaBefore: Int,
        val staminaAfter: Int,
        val staminaChange: Int,
        val hadEnoughFirewood: Boolean,
        val roofLeaking: Boolean,
        val roofLeakingWarmthLoss: Int
    )
    
    /**
     * Log tag shared by every message from this object.
     */
    private const val TAG = "GameManager"
}
