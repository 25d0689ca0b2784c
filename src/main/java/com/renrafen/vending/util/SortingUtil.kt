/*
 * Orders notification rows for display. Rows that still await a user answer come first under one
 * header, and every other row follows under a second header. checkInteractiveNotification decides
 * the split from the type and textStatus strings. sortingNotificationList builds both sections and
 * joins them with concatenateList. sortNotificationByTimestamp separately orders plain
 * notifications with the newest first.
 */
package com.renrafen.vending.util

import com.renrafen.vending.R
import com.renrafen.vending.model.singlerow.BaseSingleRowNotification
import com.renrafen.vending.model.singlerow.NotificationHeaderModel
import com.renrafen.vending.model.singlerow.SingleRowNotification

class SortingUtil {


    companion object {

        /**
         * Copies the elements of each list, in argument order, into one new list. With no
         * arguments the result is empty.
         */
        fun <T> concatenateList(vararg lists: List<T>): List<T> {
            val result = mutableListOf<T>()
            lists.forEach {
                result.addAll(it)
            }
            return result
        }

        /**
         * A null type, or a type not listed, counts as not interactive. Each group of types has
         * its own closing statuses. For example, a COFFEE_FRIEND_GIFT row with ACCEPTED_COFFEE is
         * closed.
         */
        @JvmStatic
        fun checkInteractiveNotification(item: SingleRowNotification): Boolean {
            item.type?.let {
                when (it) {
                    "GIFT",
                    "GIFT_MIXED",
                    "GIFT_COLD",
                    "GIFT_NON_FOOD",
                    "GIFT_SNACK",-> {
                        // When a closing status matches, this branch returns nothing, and control
                        // falls through to the final return false.
                        if (item.textStatus != "ACCEPTED" &&
                            item.textStatus != "REFUSED" &&
                            item.textStatus != "PROMO_REFUSED" &&
                            item.textStatus != "SOCIAL_GIFT_REFUSED"
                        )
                            return true
                    }
                    "CALLFRIEND_GIFT",
                    "CALLFRIEND_CREDIT",
                    "CALLFRIEND_STARS"-> {
                        return (item.textStatus != "ACCEPTED" &&
                                item.textStatus != "REFUSED")
                    }
                    "SOCIAL_GIFT"-> {
                        // The type test repeats the branch match, so only the status tests decide
                        // the result.
                        return (item.type == "SOCIAL_GIFT" &&
                                item.textStatus != "ACCEPTED" &&
                                item.textStatus != "REFUSED" &&
                                item.textStatus != "PROMO_REFUSED" &&
                                item.textStatus != "SOCIAL_GIFT_REFUSED")

                    }
                    "CREDIT"-> {
                        return (item.type == "CREDIT" &&
                                 item.textStatus != "ACCEPTED" &&
                                 item.textStatus != "REFUSED" &&
                                 item.textStatus != "PROMO_REFUSED" &&
                                 item.textStatus != "SOCIAL_GIFT_REFUSED")
                    }

                    "COFFEE_FRIEND_GIFT"-> {
                        return (item.type == "COFFEE_FRIEND_GIFT" &&
                                 item.textStatus != "ACCEPTED_CREDIT" &&
                                 item.textStatus != "ACCEPTED_COFFEE")
                    }

                    "ONLINE_RECHARGE"-> {
                        // Only ACCEPTED closes an online recharge, so any other status, including
                        // null, leaves it interactive.
                        return (item.type == "ONLINE_RECHARGE" &&
                                item.textStatus != "ACCEPTED" )
                    }

                    else -> return false
                }
            }
            return false
        }

        @JvmStatic
        fun sortingNotificationList(sortingList : List<BaseSingleRowNotification>): ArrayList<BaseSingleRowNotification> {

            val listSortedInteractiveList : MutableList<BaseSingleRowNotification> = mutableListOf()
            val listInteractiveForDisplay : MutableList<BaseSingleRowNotification> = mutableListOf()
            val listNotInteractiveForDisplay : MutableList<BaseSingleRowNotification> = mutableListOf()


             // Header rows are dropped, and only SingleRowNotification items are kept, so headers
             // from an earlier pass are not carried into the rebuilt list.
             val listNormalized =   sortingList.filter { it !is NotificationHeaderModel }
                    .filter { it is SingleRowNotification }
                    .map { item -> item as SingleRowNotification}


            // Filtering keeps the input order, so each section lists rows in the order they
            // arrived. This buffer is reused below for the non-interactive rows.
            listSortedInteractiveList.addAll(listNormalized.filter { SortingUtil.checkInteractiveNotification(it) })

             //aggiungo la label header
            if(listSortedInteractiveList.count() >0) {
                // A header is added only when its section has rows. Three interactive rows and no
                // others yield four entries, and an empty input yields an empty list.
                listInteractiveForDisplay.add(0,
                    NotificationHeaderModel(R.string.notification_evidence_text)
                )
                listInteractiveForDisplay.addAll(listSortedInteractiveList)
            }

             //aggiungo la label header
            listSortedInteractiveList.clear()
            // The same predicate is negated here, so each row lands in exactly one section.
            listSortedInteractiveList.addAll(listNormalized.filterNot { SortingUtil.checkInteractiveNotification(it) })
            if(listSortedInteractiveList.count() >0) {
                listNotInteractiveForDisplay.add(0,
                    NotificationHeaderModel(R.string.notification_other_text)
                )
                listNotInteractiveForDisplay.addAll(listSortedInteractiveList)
            }


            // The cast holds because concatenateList builds its result with mutableListOf, which
            // on the JVM creates an ArrayList.
            return SortingUtil.concatenateList(listInteractiveForDisplay, listNotInteractiveForDisplay) as ArrayList<BaseSingleRowNotification>
        }

        /**
         * Returns a new list with the largest timestamp first. The sort is stable, so rows with
         * equal timestamps keep their input order.
         */
        @JvmStatic
        fun sortNotificationByTimestamp(sortingList: List<SingleRowNotification>): List<SingleRowNotification> = sortingList
            .sortedByDescending { it.timestamp }
    }

}
