package com.example.mapnavigation

// --- 数据类定义 ---
data class NtripServerInfo(
    val name: String,
    val server: String,
    val port: String,
    val user: String,
    val password: String,
    val mountpoint: String
)
