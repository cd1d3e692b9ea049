/*
 * Holds region configuration as mutable, Java-serializable beans. The outer object carries lists
 * of parks and regions, one nearest region and a link, and each Region nests its own banner,
 * notice, side entrance, discount and announcement types. Every property is a var with a default,
 * so an instance made with the no-arg constructor can be read before any field is set. Each nested
 * class implements Serializable because Java serialization writes the whole reachable object
 * graph, and a field holding a non-serializable object would make it throw
 * NotSerializableException.
 */
package com.zenbeto.mango.core.service.bean

import java.io.Serializable

class NearRegions : Serializable {
    var prohibitedAreas: List<Park>? = null
    var regions: List<Region>? = null
    var nearestRegion: Region? = null
    /**
     * The property is named link and its type Link also has a field named link, so reading the
     * string takes link?.link.
     */
    var link: Link? = null

    class Link : Serializable {
        var link: String = ""
        var picture: String = ""
    }

    class Region : Serializable {
        var _id: String = ""
        var city: String = ""
        var notice: Notice? = null
        var parkingDiscount: ParkingDiscount? = null
        var path: Path? = null
        var homePageAnnouncement: HomePageAnnouncement? = null
        var stockSearchRadius: Number = 0
        var dispatchCost: Number = 0
        var newUserDispatchCouponNumber: Number = 0
        var findLostAward: Int = 0
        var homeWindow: MainBannerBean? = null // 首页广告banner

        var operationPattern = -1

        var parkingPattern = -1

        var activityAnnouncement: AcitivityAnnouncement? = null


        var parkingSchedulingEnable = false         //停车调度开关

        var enableMangoBalance = false

        var showCreditBorrow = false
        /**
         * These are nullable despite the false default, so a later assignment can leave them null
         * and checks must use == true rather than a plain if.
         */
        var enableFreeDeposit: Boolean? = false
        var enableMangoCoin: Boolean? = false
        var enableJoinBike: Boolean? = false

        var isFreeDeposit: Boolean? = false //是否开启免押
        var homeSideEntrance: HomeSide? = null

        /**
         * Each carousel item has its own enable flag, which defaults to false, apart from the
         * banner-wide flag, which defaults to true.
         */
        class MainBannerBean : Serializable {
            var contents: List<Content>? = null
            var carouselTime: Int = 0
            var enable: Boolean = true

            class Content : Serializable {
                var _id: String = ""
                var title: String = ""
                var src: String = ""
                var link: String = ""
                var linkType: Int = 0
                var enable: Boolean = false
            }
        }

        class Notice : Serializable {
            var contents: List<Content>? = null
            var _id: String = ""
            var title: String = ""
            var link: String = ""

            class Content : Serializable {
                var bright: Boolean = false
                var content: String = ""
            }
        }

        class HomeSide : Serializable {
            var name = ""
            var link = ""
            var src = ""
            var linkType: Int = 0
            var enable = false
        }


        class ParkingDiscount : Serializable {
            var content: String = ""
            var rate: Float = 1f
        }

        class HomePageAnnouncement : Serializable {
            var content: String = ""
            var link: String = ""
            var title: String = ""
        }

        class AcitivityAnnouncement : Serializable {
            var contents: List<Content>? = null
            var enable: Boolean = false     //开启首页公告
            var carouselTime: Number = 0
            var name: String = ""
            
            class Content : Serializable {
                var enable: Boolean = false
                var enableSrc: Boolean = false
                var linkType: Int = 0
                var id: String = ""
                var src: String = ""
                var link: String = ""
            }
        }

    }
}
