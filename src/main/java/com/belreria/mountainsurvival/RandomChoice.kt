/*
 * Pairs a probability with a next event id and optional effects and text.
 */
package com.belreria.mountainsurvival

data class RandomChoice(
    val probability: Double,
    val nextEventId: String,
    val effects: Map<String, Any>? = null,
    val resultText: String? = null
)
