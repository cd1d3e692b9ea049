// Part of the stand-in for the app's backend: what the wallet and card screens can buy.
package stubs.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Recharge amounts, free-deposit recharges, card offers and exchange codes; money in fen. Tests may change them. */
public final class WalletCatalog {
    /** RechargeAmount: {_id, amount, rechargePresent, enable, cornerMark} */
    public final List<JsonObject> rechargeAmounts = new ArrayList<>();
    /** RechargeFreeDeposit: {amount, validDuration (days), cornerMark} */
    public final List<JsonObject> rechargeFreeDeposits = new ArrayList<>();
    /** Free-ride card offers: {_id, ensurePrice, validDuration, freeRideCardOriginalPrice, freeRideCardPrice, freeOrderNumber, freeOrderMinutes} */
    public final List<JsonObject> freeRideCardOptions = new ArrayList<>();
    /** Commuting card offers: {validDuration, freeOrderNumber, freeOrderMinutes, originalAmount, actualAmount, cornerMark} */
    public final List<JsonObject> commutingCardOptions = new ArrayList<>();
    /** Exchange code → {kind ("coupon" or "rechargeCoupon"), name, amount, validAmount, days} */
    public final Map<String, JsonObject> exchangeCodes = new LinkedHashMap<>();
    /** How many balance → mango coin transfers a user may make in 7 days. */
    public int transformMangoBalanceLimit = 1;

    WalletCatalog() {
        long[][] amounts = {{1000, 0}, {2000, 200}, {5000, 800}, {10000, 2000}};
        for (int i = 0; i < amounts.length; i++) {
            rechargeAmounts.add(Json.obj("_id", "recharge-" + (i + 1), "amount", amounts[i][0],
                    "rechargePresent", amounts[i][1], "enable", true, "cornerMark", i == 2));
        }
        rechargeFreeDeposits.add(Json.obj("amount", 5000, "validDuration", 30, "cornerMark", false));
        rechargeFreeDeposits.add(Json.obj("amount", 10000, "validDuration", 90, "cornerMark", true));
        freeRideCardOptions.add(Json.obj("_id", "frc-7", "ensurePrice", 9900, "validDuration", 7,
                "freeRideCardOriginalPrice", 1500, "freeRideCardPrice", 990, "freeOrderNumber", 2, "freeOrderMinutes", 30));
        freeRideCardOptions.add(Json.obj("_id", "frc-30", "ensurePrice", 9900, "validDuration", 30,
                "freeRideCardOriginalPrice", 0, "freeRideCardPrice", 2990, "freeOrderNumber", 2, "freeOrderMinutes", 30));
        commutingCardOptions.add(Json.obj("validDuration", 30, "freeOrderNumber", 2, "freeOrderMinutes", 20,
                "originalAmount", 3900, "actualAmount", 2900, "cornerMark", true));
        commutingCardOptions.add(Json.obj("validDuration", 90, "freeOrderNumber", 2, "freeOrderMinutes", 20,
                "originalAmount", 0, "actualAmount", 7900, "cornerMark", false));
        exchangeCodes.put("MANGO5", Json.obj("kind", "coupon", "name", "骑行券", "amount", 500, "validAmount", 0, "days", 30));
        exchangeCodes.put("CHONGFAN10", Json.obj("kind", "rechargeCoupon", "name", "10元充返券", "amount", 1000,
                "validAmount", 5000, "days", 30));
    }

    public JsonObject freeRideCardOption(String id) {
        for (JsonObject o : freeRideCardOptions) {
            if (o.get("_id").getAsString().equals(id)) {
                return o;
            }
        }
        return null;
    }
}
