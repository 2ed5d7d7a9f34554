/*
 * Loads the game's events from a JSON asset into a map keyed by event ID, and provides lookups, a
 * consistency check and summary counts over such a map. loadEvents runs the pipeline: it reads the
 * text, parses it with Gson into an EventContainer, indexes the events by ID and logs statistics.
 * Any exception along the way is logged and becomes an empty map, so callers see a missing file,
 * bad JSON and a file with no events the same way. The object keeps no event state: callers hold
 * the returned map and pass it back into the other public methods.
 */
package com.belreria.mountainsurvival

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.IOException

/**
 * 游戏引擎类，负责事件数据的加载和管理
 * 
 * 功能特性：
 * - 从assets目录加载事件数据JSON文件
 * - 使用Gson进行JSON解析
 * - 将事件列表转换为Map<String, GameEvent>格式
 * - 完善的错误处理和日志记录
 */
object GameEngine {
    
    /** 事件数据文件名 */
    private const val EVENTS_FILE_NAME = "events.json"
    
    /** Gson实例，用于JSON解析 */
    private val gson = Gson()

    /**
     * 加载游戏事件数据
     * 
     * 从assets目录读取events.json文件，使用Gson解析为EventContainer对象，
     * 然后转换为Map<String, GameEvent>格式，便于通过事件ID快速查找。
     * 出错或没有事件时返回空Map。
     * 
     * @param context Android上下文，用于访问assets目录
     * @return 包含所有游戏事件的Map，key为事件ID，value为GameEvent对象
     */
    fun loadEvents(context: Context): Map<String, GameEvent> {
        // The IOException and JsonSyntaxException rethrown by the helpers both end up in the catch
        // below, so this method never throws and returns an empty map instead.
        return try {
            Log.d(TAG, "开始加载游戏事件...")
            
            // 读取JSON文件内容
            val jsonString = readJsonFromAssets(context, EVENTS_FILE_NAME)
            
            // These early returns leave the whole function from inside the try, giving the same
            // empty map as the failure path but with a more specific log message.
            if (jsonString.isEmpty()) {
                Log.e(TAG, "JSON文件内容为空")
                return emptyMap()
            }
            
            Log.d(TAG, "JSON文件读取成功，长度: ${jsonString.length}")
            
            // 解析JSON为EventContainer对象
            val eventContainer = parseJsonToEventContainer(jsonString)
            
            // This covers a null container, such as when the JSON is the literal null, as well as
            // a missing or empty events array.
            if (eventContainer?.events.isNullOrEmpty()) {
                Log.e(TAG, "解析后的事件列表为空")
                return emptyMap()
            }
            
            // 转换为Map格式
            val eventMap = convertEventsToMap(eventContainer.events)
            
            Log.d(TAG, "事件加载完成，共加载 ${eventMap.size} 个事件")
            
            // 输出统计信息
            logEventStatistics(eventMap)
            
            eventMap
            
        } catch (e: Exception) {
            Log.e(TAG, "加载游戏事件时发生错误", e)
            emptyMap()
        }
    }

    /**
     * 获取指定ID的事件
     * 
     * @param eventMap 事件Map
     * @param eventId 事件ID
     * @return 对应的GameEvent对象，如果不存在则返回null
     */
    fun getEvent(eventMap: Map<String, GameEvent>, eventId: String): GameEvent? {
        return eventMap[eventId]
    }

    /**
     * 检查事件是否存在
     * 
     * @param eventMap 事件Map
     * @param eventId 事件ID
     * @return 事件是否存在
     */
    fun hasEvent(eventMap: Map<String, GameEvent>, eventId: String): Boolean {
        return eventMap.containsKey(eventId)
    }

    /**
     * 从assets目录读取JSON文件内容
     * 
     * @param context Android上下文
     * @param fileName 文件名（相对于assets目录）
     * @return 文件内容字符串
     * @throws IOException 当文件读取失败时抛出
     */
    private fun readJsonFromAssets(context: Context, fileName: String): String {
        return try {
            // use closes the asset stream even if reading throws.
            context.assets.open(fileName).use { inputStream ->
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                // The bytes are decoded as UTF-8, so the asset must be stored in that encoding.
                String(buffer, Charsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.e(TAG, "读取assets文件失败: $fileName", e)
            // The exception is rethrown after logging so that loadEvents' catch turns it into an
            // empty map.
            throw e
        }
    }

    /**
     * 将JSON字符串解析为EventContainer对象
     * 
     * @param jsonString JSON字符串
     * @return EventContainer对象
     * @throws JsonSyntaxException 当JSON解析失败时抛出
     */
    private fun parseJsonToEventContainer(jsonString: String): EventContainer? {
        return try {
            // Gson fills fields by reflection, so properties declared non-null in Kotlin can still
            // come back null when keys are missing; that is why the code elsewhere checks choices
            // and effects with null-safe calls.
            gson.fromJson(jsonString, EventContainer::class.java)
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "JSON解析失败", e)
            throw e
        }
    }

    /**
     * 将事件列表转换为Map格式
     * 
     * @param events 事件列表
     * @return Map<String, GameEvent>，key为事件ID
     */
    private fun convertEventsToMap(events: List<GameEvent>): Map<String, GameEvent> {
        val eventMap = mutableMapOf<String, GameEvent>()
        
        for (event in events) {
            // Events with a blank ID are dropped, so they cannot be looked up and are left out of
            // every count.
            if (event.id.isBlank()) {
                Log.w(TAG, "发现空的事件ID，跳过该事件")
                continue
            }
            
            // A duplicate only produces a warning, and the assignment below overwrites the earlier
            // entry, so the last event wins; for IDs a, b, a the map has 2 entries and a maps to
            // the third event.
            if (eventMap.containsKey(event.id)) {
                Log.w(TAG, "发现重复的事件ID: ${event.id}")
            }
            
            eventMap[event.id] = event
        }
        
        // toMap returns a read-only copy, so the mutable builder map is not exposed to callers.
        return eventMap.toMap()
    }

    /**
     * 记录事件统计信息
     * 
     * @param eventMap 事件Map
     */
    private fun logEventStatistics(eventMap: Map<String, GameEvent>) {
        val totalEvents = eventMap.size
        // Null-safe because Gson may leave choices null despite the declared type.
        val totalChoices = eventMap.values.sumOf { it.choices?.size ?: 0 }
        val randomEvents = 0
        val directEffectEvents = eventMap.values.count { !it.effects.isNullOrEmpty() }
        
        Log.d(TAG, "=== 事件统计信息 ===")
        Log.d(TAG, "总事件数: $totalEvents")
        Log.d(TAG, "总选择数: $totalChoices")
        // With 4 events and 10 choices the average is 2.5; with no events it reports 0.0, because
        // dividing 0.0 by zero would give NaN.
        Log.d(TAG, "平均每事件选择数: ${if (totalEvents > 0) totalChoices.toDouble() / totalEvents else 0.0}")
        Log.d(TAG, "包含随机选择的事件数: $randomEvents")
        Log.d(TAG, "包含直接效果的事件数: $directEffectEvents")
        Log.d(TAG, "==================")
    }

    /**
     * 验证事件Map的完整性
     * 
     * @param eventMap 事件Map
     * @return 验证结果，包含错误信息列表
     */
    fun validateEventMap(eventMap: Map<String, GameEvent>): List<String> {
        val errors = mutableListOf<String>()
        
        // 检查每个事件的完整性
        for (event in eventMap.values) {
            // 检查事件文本
            if (event.text.isBlank()) {
                errors.add("事件 ${event.id} 的文本为空")
            }
            
            // 检查选择列表
            if (event.choices.isNullOrEmpty()) {
                errors.add("事件 ${event.id} 没有任何选择")
            }
            
            // 检查选择的完整性
            for (choice in event.choices.orEmpty()) {
                // A null nextEventId counts as no link and is accepted; only a non-null ID that is
                // missing from the map is reported.
                if (choice.nextEventId != null && !eventMap.containsKey(choice.nextEventId)) {
                    errors.add("事件 ${event.id} 的选择 '${choice.text}' 引用了不存在的事件: ${choice.nextEventId}")
                }
                
                if (choice.text.isBlank()) {
                    errors.add("事件 ${event.id} 包含空的选择文本")
                }
            }
        }
        
        // An empty list means none of the checks found a problem.
        return errors
    }

    /**
     * 获取事件Map的统计信息
     * 
     * @param eventMap 事件Map
     * @return 统计信息Map
     */
    fun getEventMapStatistics(eventMap: Map<String, GameEvent>): Map<String, Any> {
        val totalEvents = eventMap.size
        val totalChoices = eventMap.values.sumOf { it.choices?.size ?: 0 }
        val randomEvents = 0
        val directEffectEvents = eventMap.values.count { !it.effects.isNullOrEmpty() }
        
        return mapOf(
            "totalEvents" to totalEvents,
            "totalChoices" to totalChoices,
            "averageChoicesPerEvent" to if (totalEvents > 0) totalChoices.toDouble() / totalEvents else 0.0,
            "eventsWithRandomChoices" to randomEvents,
            "eventsWithDirectEffects" to directEffectEvents,
            "choicesWithRequirements" to eventMap.values.sumOf { event ->
                event.choices?.count { !it.requirements.isNullOrEmpty() } ?: 0
            }
        )
    }

    /** 日志标签 */
    private const val TAG = "GameEngine"
}
