package com.example.mapnavigation

// --- 可序列化的位置数据类 (Location类本身不可序列化) ---
data class SerializableLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val time: Long,
    val accuracy: Float,
    val bearing: Float
)
