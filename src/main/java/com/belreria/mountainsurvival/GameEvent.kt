package com.belreria.mountainsurvival

/**
 * 游戏事件数据类
 */
data class GameEvent(
    val id: String,
    val text: String,
    val choices: List<Choice> = emptyList(),
    val effects: Map<String, Any>? = null,  // 支持任意数值类型效果
    val resultText: String? = null,         // 选择后的结果文本
    val conditionalEvents: Map<String, String>? = null // 条件事件映射
)
