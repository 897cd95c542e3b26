/*
 * Room access to ChatLink rows. An insert that hits the unique index fails rather than replacing
 * the row, a delete matches on the primary key, and allLinks is an observable list.
 */
package com.alpha.chatlinkgenerator.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DaoAccess {
    @Insert(onConflict = OnConflictStrategy.FAIL)
    fun insertLink(chatLink: ChatLink): Long
    @Delete
    fun deleteLink(chatLink: ChatLink)

    @Query("SELECT * FROM ChatLink")
    fun allLinks(): LiveData<List<ChatLink>>
}
