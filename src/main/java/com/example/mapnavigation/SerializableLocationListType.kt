/*
 * Gson TypeToken subclass that keeps the generic List<SerializableLocation> type available at
 * runtime.
 */
package com.example.mapnavigation

import com.google.gson.reflect.TypeToken

class SerializableLocationListType internal constructor() : TypeToken<List<SerializableLocation>>()
