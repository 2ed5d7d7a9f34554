package com.belreria.mountainsurvival

/**
 * 事件流程测试结果数据类
 */
data class EventFlowTestResult(
    val success: Boolean,
    val totalTimeMs: Long,
    val issues: List<String>,
    val eventResults: List<EventTestStep>,
    val exception: Exception? = null
)
