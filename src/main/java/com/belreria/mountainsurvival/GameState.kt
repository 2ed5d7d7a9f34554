/*
 * Holds one mountain-survival run's mutable stats and the rules that change them. Choices pass
 * key/value deltas to applyEffects, eat spends food, and nightTimeSettlement applies the night's
 * costs. checkGameOver then reads the stats to end the run by death or, once past day seven, by a
 * victory grade. specialItems and specialStates hold string flags, and signal_gun raises the top
 * victory grade.
 */
package com.belreria.mountainsurvival

data class GameState(
    var warmth: Int = 80,
    var stamina: Int = 100,
    var firewood: Int = 5,
    var food: Int = 3,
    var currentDay: Int = 1,
    var cabinIntegrity: Int = 40,
    var hope: Int = 50,
    var specialItems: MutableSet<String> = mutableSetOf(),
    var roofLeaking: Boolean = false,
    var specialStates: MutableMap<String, Boolean> = mutableMapOf()
) {
    /**
     * Unknown keys are skipped silently, and each stat is clamped to its own range, so firewood 48
     * with +5 becomes 50; currentDay and roofLeaking cannot be changed here.
     */
    fun applyEffects(effects: Map<String, Int>) {
        effects.forEach { (key, value) ->
            when (key) {
                "warmth" -> warmth = (warmth + value).coerceIn(0, 100)
                "stamina" -> stamina = (stamina + value).coerceIn(0, 100)
                "firewood" -> firewood = (firewood + value).coerceIn(0, 50)
                "food" -> food = (food + value).coerceIn(0, 20)
                "hope" -> hope = (hope + value).coerceIn(0, 100)
                "cabin_integrity" -> cabinIntegrity = (cabinIntegrity + value).coerceIn(0, 100)
            }
        }
    }

    /**
     * Deaths are checked in the order warmth, stamina, hope, so the first stat at zero names the
     * reason; otherwise the result is false with an empty reason.
     */
    fun checkGameOver(): Pair<Boolean, String> {
        return when {
            warmth <= 0 -> true to "体温过低"
            stamina <= 0 -> true to "体力耗尽"
            hope <= 0 -> true to "绝望而死"
            currentDay > 7 -> true to getVictoryType()
            else -> false to ""
        }
    }

    private fun getVictoryType(): String {
        return when {
            // signal_gun only counts at hope 80 or more, so hope 75 with the gun still gives 坚强意志.
            hope >= 80 && specialItems.contains("signal_gun") -> "完美救援"
            hope >= 70 -> "坚强意志"
            hope >= 40 -> "成功存活"
            else -> "勉强存活"
        }
    }

    fun eat(): Boolean {
        if (food > 0) {
            // With no food nothing changes and false is returned.
            food--
            stamina = (stamina + 35).coerceAtMost(100)
            hope = (hope + 5).coerceAtMost(100)
            return true
        }
        return false
    }

    fun getStatusText(statName: String): String {
        return when (statName) {
            "warmth" -> "🔥 $warmth"
            "stamina" -> "💪 $stamina"
            "food" -> "🍖 $food"
            "firewood" -> "🪵 $firewood"
            else -> ""
        }
    }

    fun getSurvivalDifficulty(): String {
        // Defaults give 80+100+25+30+50+40=325, which is 良好.
        val score = warmth + stamina + (firewood * 5) + (food * 10) + hope + cabinIntegrity
        return when {
            score >= 400 -> "优秀"
            score >= 300 -> "良好"
            score >= 200 -> "困难"
            score >= 100 -> "危险"
            else -> "绝望"
        }
    }

    fun hasSpecialState(stateName: String): Boolean {
        return specialStates[stateName] == true
    }

    fun setSpecialState(stateName: String, value: Boolean) {
        specialStates[stateName] = value
    }

    // 夜间结算
    fun nightTimeSettlement() {
        // 基础消耗
        stamina = (stamina - 12).coerceAtLeast(0)

        // 温暖影响
        if (firewood >= 5) {
            // With 4 logs nothing is burned and warmth drops 20 instead.
            firewood = (firewood - 5).coerceAtLeast(0)
            warmth = (warmth + 10).coerceAtMost(100)
        } else {
            warmth = (warmth - 20).coerceAtLeast(0)
        }

        // 漏雨影响
        if (roofLeaking) {
            // Penalties stack: warmth 30 with 4 logs, a leak and integrity 20 goes 10, then 0,
            // then stays 0.
            warmth = (warmth - 15).coerceAtLeast(0)
        }

        // 小屋状态影响
        when {
            cabinIntegrity >= 70 -> warmth = (warmth + 5).coerceAtMost(100)
            cabinIntegrity <= 20 -> warmth = (warmth - 10).coerceAtLeast(0)
        }

        // 希望值影响
        if (hope >= 80) {
            // Applied after the 12-point drain, so stamina 100 at hope 80 ends at 93.
            stamina = (stamina + 5).coerceAtMost(100)
        } else if (hope <= 20) {
            stamina = (stamina - 5).coerceAtLeast(0)
        }
    }
}
