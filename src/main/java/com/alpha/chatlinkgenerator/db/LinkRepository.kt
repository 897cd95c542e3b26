/*
 * Gives the whole process access to one link database, which is built on first use. Inserts and
 * deletes go through a single-thread executor, so they run one at a time in the order they were
 * submitted. Their outcome is announced only through local broadcasts. Reads return LiveData from
 * Room.
 */
package com.alpha.chatlinkgenerator.db

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.Room
import com.alpha.chatlinkgenerator.Utils
import java.util.concurrent.Executors

object LinkRepository {
    private const val DB_NAME = "db_chatlinkgenerator"

    @Volatile
    private var database: LinkDb? = null

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * With the destructive fallback, a schema version change for which no migration is available
     * drops the existing tables, and the links stored in them with it.
     */
    private fun create(context: Context): LinkDb {
        return Room.databaseBuilder(
            context,
            LinkDb::class.java, DB_NAME
        ).fallbackToDestructiveMigration().build()
    }

    /**
     * Synchronisation together with the volatile field ensures only one instance is built; the
     * context of the first caller is the one passed to the builder.
     */
    private fun getDb(context: Context): LinkDb {
        synchronized(LinkRepository::class.java) {
            if (database == null) {
                database = create(context)
            }
            return database!!
        }
    }

    @JvmStatic
    fun insertNewLink(chatLink: ChatLink, context: Context) {
        // Inserts and deletes share one background thread, so the insert runs off the calling
        // thread and the method returns before it finishes. The outcome arrives only as a local
        // broadcast.
        executor.submit {
            try {
                getDb(context).daoAccess().insertLink(chatLink)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent(Utils.CHATLINK_UPDATED))
            } catch (e: SQLiteConstraintException) {
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent(Utils.INSERT_DUPLICATE))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun deleteLink(chatLink: ChatLink, context: Context) {
        executor.submit {
            try {
                getDb(context).daoAccess().deleteLink(chatLink)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent(Utils.CHATLINK_UPDATED))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun allLinks(context: Context): LiveData<List<ChatLink>> {
        // This call runs on the caller's thread without using the executor; the LiveData that Room
        // returns runs its query when it is observed.
        return getDb(context).daoAccess().allLinks()
    }
}
