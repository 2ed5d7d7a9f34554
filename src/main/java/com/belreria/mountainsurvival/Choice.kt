package com.belreria.mountainsurvival

/**
 * 事件中的一个选择
 * requirements 决定是否可选，其余字段在选择后生效
 */
data class Choice(
    val text: String,
    val effects: Map<String, Any> = emptyMap(),
    val nextEventId: String? = null,
    val requirements: Map<String, Any>? = null,
    val specialItemReward: String? = null,
    val specialItemGained: String? = null,
    val specialItemUsed: String? = null,
    val specialEffects: Map<String, Any>? = null
)
