package com.belreria.mountainsurvival

/**
 * 事件测试步骤数据类
 */
data class EventTestStep(
    val eventId: String,
    val eventText: String,
    val choiceCount: Int,
    val beforeState: GameState,
    val afterState: GameState,
    val hasRandomChoices: Boolean
)
