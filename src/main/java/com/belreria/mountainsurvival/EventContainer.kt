package com.belreria.mountainsurvival

/**
 * events.json 的根对象：{"events": [...]}
 */
data class EventContainer(
    val events: List<GameEvent>
)
