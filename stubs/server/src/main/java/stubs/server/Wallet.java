// Part of the stand-in for the app's backend: a user's money records, cards and coupons.
package stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The balances themselves live on User (balance, redPacketBalance, mangoBalance, in fen); this holds
 * what the wallet, bill, red-packet, card and coupon screens list. Every record is a JsonObject in
 * the app bean's shape with an "_id"; lists are oldest first.
 */
public final class Wallet {
    /** Red-packet cash that can be withdrawn or moved to the balance (withInfoAmount), fen. */
    public long withInfoAmount;
    /** Epoch ms until which a recharge-free-deposit lasts; 0 = none. */
    public long freeDepositUntil;

    /** BillNew with "category": consume, recharge or deposit. */
    public final List<JsonObject> balanceBills = new ArrayList<>();
    /** BillGift (赠送余额 in and out). */
    public final List<JsonObject> giftBills = new ArrayList<>();
    /** BalanceDetailedBean (果币明细). */
    public final List<JsonObject> mangoCoinBills = new ArrayList<>();
    /** {_id, amount, createdAt, state (0 提现中, 1 成功, 2 失败), channel} */
    public final List<JsonObject> withdraws = new ArrayList<>();
    /** {_id, rebateAmount, createdAt} */
    public final List<JsonObject> rebates = new ArrayList<>();
    /** {_id, amount, createdAt} */
    public final List<JsonObject> transforms = new ArrayList<>();
    /** CouponBean of the recharge screens plus "used": {_id, name, originalAmount, validAmount, startTime, expires} */
    public final List<JsonObject> rechargeCoupons = new ArrayList<>();
    /** Ride coupons: {_id, name, amount, validAmount, expires, state (0 unused, 1 used, 2 expired)} */
    public final List<JsonObject> coupons = new ArrayList<>();
    /** Exchange codes this user has redeemed. */
    public final List<String> redeemedCodes = new ArrayList<>();
    /** Bought free-ride cards: {_id, optionId, name, validDuration, expiresAt (ms), ticket} */
    public final List<JsonObject> freeRideCards = new ArrayList<>();
    /** Paid bonds: {ticket, optionId, ensurePrice, validDuration, paidAt (ms), state (0 paid, 3 refunding)} */
    public final List<JsonObject> ensurePrices = new ArrayList<>();
    /** Commuting and season cards: {_id, name, regionName, expiresAt (ms)} */
    public final List<JsonObject> commutingCards = new ArrayList<>();
    /** DispatchBean: {_id, state ("0" unused, "1" used), createdAt, usedAt} */
    public final List<JsonObject> dispatchCoupons = new ArrayList<>();
}
