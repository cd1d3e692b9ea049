/*
 * Commuting card status: a flag for whether a valid card exists and, when there is a card, its
 * region city and a nullable list of regular-time plans, each with duration, free order count and
 * minutes, original and actual amounts, and a corner mark flag.
 */
package com.zenbeto.mango.service.network.bean

class CardCommutesBean {

    class CommutingCardBean {

        class RegionBean {

            var city: String = ""

        }

        class FreeInRegularTimeBean {

            var validDuration: Number = 0

            var freeOrderNumber: Number = 0

            var freeOrderMinutes: Number = 0

            var originalAmount: Number = 0

            var actualAmount: Number = 0

            var cornerMark: Boolean = false

        }

        var region: RegionBean? = null

        var freeInRegularTime: List<FreeInRegularTimeBean>? = null

    }

    var hasValidCommutingCard: Boolean = false

    var commutingCard: CommutingCardBean? = null

}
