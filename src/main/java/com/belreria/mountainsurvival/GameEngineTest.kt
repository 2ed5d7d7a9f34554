package com.belreria.mountainsurvival

/**
 * GameEngine测试类
 * 
 * 提供测试GameEngine功能的方法和验证工具。
 * 这个类可以在开发和调试过程中使用，验证事件加载功能是否正常工作。
 */
class GameEngineTest {

    /**
     * 测试结果数据类
     * 
     * @property success 测试是否成功
     * @property message 测试结果描述
     * @property loadTimeMs 加载耗时（毫秒）
     * @property totalTimeMs 总耗时（毫秒）
     * @property eventCount 事件数量
     * @property validationIssues 验证问题列表
     * @property statistics 统计信息
     * @property foundEvents 找到的事件列表
     * @property sampleEvent 示例事件
     */
    data class TestResult(
        val success: Boolean,
        val message: String,
        val loadTimeMs: Long,
        val totalTimeMs: Long = 0,
        val eventCount: Int = 0,
        val validationIssues: List<String> = emptyList(),
        val statistics: Map<String, Any> = emptyMap(),
        val foundEvents: List<Pair<String, Boolean>> = emptyList(),
        val sampleEvent: GameEvent? = null
    )

    /**
     * 单个事件测试结果数据类
     * 
     * @property eventId 事件ID
     * @property exists 事件是否存在
     * @property event 事件对象
     * @property issues 问题列表
     * @property message 测试结果描述
     */
    data class EventTestResult(
        val eventId: String,
        val exists: Boolean,
        val event: GameEvent? = null,
        val issues: List<String> = emptyList(),
        val message: String
    )

    /**
     * 性能测试结果数据类
     * 
     * @property iterations 测试迭代次数
     * @property averageLoadTimeMs 平均加载时间（毫秒）
     * @property minLoadTimeMs 最小加载时间（毫秒）
     * @property maxLoadTimeMs 最大加载时间（毫秒）
     * @property eventCount 事件数量
     * @property loadTimes 每次加载时间列表
     */
    data class PerformanceTestResult(
        val iterations: Int,
        val averageLoadTimeMs: Double,
        val minLoadTimeMs: Long,
        val maxLoadTimeMs: Long,
        val eventCount: Int,
        val loadTimes: List<Long>
    )
}
