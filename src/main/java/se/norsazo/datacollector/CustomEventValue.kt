/*
 * Holds one keyed custom value, text or number, and converts it into an EventValue message through
 * that type's builder.
 */
package se.norsazo.datacollector

import se.norsazo.data.model.EventValue

open class CustomEventValue(val key: String, val stringValue: String? = null, val numericValue: Double? = null) {
    fun toProto() : EventValue {
        val builder = EventValue.Builder()
            .key(key)

        val builderWithValue : EventValue.Builder
        // A string value takes precedence: key "a" with stringValue "x" and numericValue 3.0
        // builds only the string, and with neither set the call throws.
        if (stringValue != null) {
            builderWithValue = builder.stringValue(stringValue)
        }
        else if (numericValue != null) {
            builderWithValue = builder.numericValue(numericValue)
        }
        else {
            throw IllegalArgumentException("Need to set either string or numeric value!")
        }

        return builderWithValue
            .build()
    }

    override fun toString(): String {
        return "CustomEventValue(key='$key', stringValue=$stringValue, numericValue=$numericValue)"
    }
}
