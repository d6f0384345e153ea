package com.example.mapnavigation

import com.google.gson.reflect.TypeToken

class MainActivityMainScreenTypeClosure1x1x2 internal constructor() : TypeToken<List<SerializablePoiPoint>>()
