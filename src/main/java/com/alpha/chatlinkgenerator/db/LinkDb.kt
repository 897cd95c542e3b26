/*
 * The Room database with the single ChatLink table; the schema version number is 3.
 */
package com.alpha.chatlinkgenerator.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ChatLink::class], version = 3, exportSchema = false)
abstract class LinkDb : RoomDatabase() {
    abstract fun daoAccess(): DaoAccess
}
