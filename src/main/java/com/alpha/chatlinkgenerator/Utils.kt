/*
 * Holds the log tag and the action strings of the local broadcasts that LinkRepository sends.
 */
package com.alpha.chatlinkgenerator

object Utils {
    const val TAG = "ChatlinkGenerator"
    const val CHATLINK_UPDATED = "com.alpha.chatlinkgenerator.CHATLINK_UPDATED"
    const val INSERT_DUPLICATE = "com.alpha.chatlinkgenerator.INSERT_DUPLICATE"
}
