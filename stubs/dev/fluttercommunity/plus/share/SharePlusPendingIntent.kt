// Stand-in for the share_plus plug-in's SharePlusPendingIntent: the chosen share target.
package dev.fluttercommunity.plus.share

object SharePlusPendingIntent {
    var result = ""
}
