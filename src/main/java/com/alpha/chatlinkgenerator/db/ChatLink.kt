/*
 * Room entity for a stored chat link. The unique index on number and name makes a second insert of
 * the same pair fail. id is generated by Room.
 */
package com.alpha.chatlinkgenerator.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(indices = [Index(value = arrayOf("number", "name"), unique = true)])
class ChatLink : Serializable {
    constructor(name: String?, number: String?) {
        this.name = name
        this.number = number
    }

    var name: String? = null

    @PrimaryKey(autoGenerate = true)
    var id = 0
    var number: String? = null

    // Always derived from the number, whatever was stored
    var link: String? = null
        get() = "https://wa.me/" + getNumberFormatted()

    // Keeps only the digits, then drops leading zeros, for example "+1 (555) 010-2000" becomes
    // "15550102000".
    private fun getNumberFormatted(): String? {
        return number?.filter { it.isDigit() }?.trimStart('0')
    }

}
