/*
 * Gson TypeToken subclass that keeps the generic List<SerializablePoiPoint> type available at
 * runtime.
 */
package com.example.mapnavigation

import com.google.gson.reflect.TypeToken

class SerializablePoiPointListType internal constructor() : TypeToken<List<SerializablePoiPoint>>()
