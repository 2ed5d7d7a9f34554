package com.belreria.mountainsurvival

/**
 * 系统测试结果数据类
 */
data class SystemTestResult(
    val success: Boolean,
    val totalTimeMs: Long,
    val issues: List<String>,
    val eventCount: Int = 0,
    val finalGameState: GameState? = null,
    val statistics: GameManager.GameStatistics? = null,
    val exception: Exception? = null
)
