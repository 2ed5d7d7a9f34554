/*
 * Checks a choice's requirement map against the current GameState, and checks that an event has
 * the minimum data needed to be shown. isChoiceAvailable walks each requirement entry, converts
 * numeric values through convertToInt, and returns false at the first unmet one, logging most of
 * those failures. validateEvent rejects an event with a blank id or text, no choices, or any
 * choice with blank text. Neither method changes the Choice, GameEvent or GameState it reads.
 */
package com.belreria.mountainsurvival

import android.util.Log

/**
 * 游戏事件工具类
 * 负责事件验证和条件判断
 */
object GameEventUtils {


    /**
     * 安全地将值转换为Int
     */
    private fun convertToInt(value: Any?): Int {
        // Numbers are truncated toward zero, so 2.9 becomes 2. Unparsable strings, null and other
        // types become 0, so a minimum of that kind never blocks a stat that is zero or above.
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
     * 检查选择是否可用
     */
    fun isChoiceAvailable(choice: Choice, gameState: GameState): Boolean {
        // A null map means the choice has no requirements. Because forEach is inline, each return
        // false exits isChoiceAvailable itself, so all entries must pass. For example, with
        // {"stamina": 20, "food": 1}, stamina 30 and food 0, stamina passes, food fails and the
        // result is false.
        choice.requirements?.let { requirements ->
            requirements.forEach { (key, value) ->
                when (key) {
                    // 资源要求检查
                    "stamina" -> {
                        val requiredStamina = convertToInt(value)
                        // The comparison is strict, so a stat equal to the requirement passes:
                        // needing 20 with exactly 20 is allowed.
                        if (gameState.stamina < requiredStamina) {
                            Log.d("GameEventUtils", "选择 '${choice.text}' 不可用: 体力不足 (需要: ${requiredStamina}, 当前: ${gameState.stamina})")
                            return false
                        }
                    }
                    "warmth" -> {
                        val requiredWarmth = convertToInt(value)
                        if (gameState.warmth < requiredWarmth) {
                            Log.d("GameEventUtils", "选择 '${choice.text}' 不可用: 体温不足 (需要: ${requiredWarmth}, 当前: ${gameState.warmth})")
                            return false
                        }
                    }
                    "firewood" -> {
                        val requiredFirewood = convertToInt(value)
                        if (gameState.firewood < requiredFirewood) {
                            Log.d("GameEventUtils", "选择 '${choice.text}' 不可用: 木柴不足 (需要: ${requiredFirewood}, 当前: ${gameState.firewood})")
                            return false
                        }
                    }
                    "food" -> {
                        val requiredFood = convertToInt(value)
                        if (gameState.food < requiredFood) {
                            Log.d("GameEventUtils", "选择 '${choice.text}' 不可用: 食物不足 (需要: ${requiredFood}, 当前: ${gameState.food})")
                            return false
                        }
                    }

                    // 特殊物品检查 - 支持列表
                    "specialItems", "special_items" -> {
                        // A list keeps only its String elements, a single string becomes a
                        // one-item list, and any other value requires no items. Every item in the
                        // result must be held.
                        val requiredItems = when (value) {
                            is List<*> -> value.filterIsInstance<String>()
                            is String -> listOf(value)
                            else -> emptyList()
                        }

                        requiredItems.forEach { requiredItem ->
                            if (!gameState.specialItems.contains(requiredItem)) {
                                Log.d("GameEventUtils", "选择 '${choice.text}' 不可用: 缺少特殊物品 $requiredItem")
                                return false
                            }
                        }
                    }
                    // 特殊物品检查 - 单个物品
                    "special_item" -> {
                        val requiredItem = value as String
                        if (!gameState.specialItems.contains(requiredItem)) {
                            return false
                        }
                    }

                    // 特殊状态检查
                    "hasSurvivalKnowledge", "hasTools", "hasTrap", "hasBackupShelter",
                    "knowsBackupShelter", "inBackupShelter" -> {
                        val requiredFlag = value as Boolean
                        // The flag must match exactly, so a required value of false demands that
                        // the state be absent.
                        val hasFlag = gameState.hasSpecialState(key)
                        if (requiredFlag != hasFlag) {
                            Log.d("GameEventUtils", "选择 '${choice.text}' 不可用: 特殊状态 $key 不匹配 (需要: $requiredFlag, 当前: $hasFlag)")
                            return false
                        }
                    }

                    // 时间要求检查
                    "min_day" -> {
                        // min_day and max_day are inclusive bounds. With min_day 3 and max_day 5,
                        // days 3 through 5 pass.
                        val requiredDay = convertToInt(value)
                        if (gameState.currentDay < requiredDay) {
                            return false
                        }
                    }
                    "max_day" -> {
                        val maxDay = convertToInt(value)
                        if (gameState.currentDay > maxDay) {
                            return false
                        }
                    }

                    else -> {
                        // 未知的要求类型，记录警告但不阻止选择
                        Log.w("GameEventUtils", "未知的要求类型: $key")
                    }
                }
            }
        }
        // This is reached only when no entry failed. Unknown keys were only logged, so they do not
        // block the choice.
        return true
    }


    /**
     * 验证事件数据完整性
     */
    fun validateEvent(event: GameEvent): Boolean {
        // isBlank also rejects an id or text made only of whitespace.
        if (event.id.isBlank() || event.text.isBlank()) {
            return false
        }

        // 验证选择
        if (event.choices.isNullOrEmpty()) {
            return false
        }

        // 验证每个选择
        event.choices.forEach { choice ->
            if (choice.text.isBlank()) {
                // A single blank choice text makes the whole event invalid.
                return false
            }
        }

        return true
    }
}
