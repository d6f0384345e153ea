package com.example.mapnavigation

import com.google.gson.reflect.TypeToken

class MainActivityMainScreenTypeClosure1x1x1 internal constructor() : TypeToken<List<SerializableLocation>>()
