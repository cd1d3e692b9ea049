// Part of the stand-in for the app's backend: a payment order ("ticket") and what paying it does.
package stubs.server;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

/**
 * Created by a charge endpoint. It is paid at once when the channel is the balance; an Alipay or
 * WeChat ticket stays unpaid until a test tells the state the payment went through
 * (State.confirmPayment), after which the app's next poll settles it. Settling runs onPaid once.
 */
public final class Ticket {
    public final String id;
    public final String userId;
    public final String channel;
    /** fen */
    public final long amount;
    public final long createdAt;
    public boolean paid;
    /** Set by a test: the payment SDK's money arrived, so the next poll settles the ticket. */
    public boolean confirmed;
    final Consumer<Ticket> onPaid;

    Ticket(String id, String userId, String channel, long amount, long createdAt, Consumer<Ticket> onPaid) {
        this.id = id;
        this.userId = userId;
        this.channel = channel;
        this.amount = amount;
        this.createdAt = createdAt;
        this.onPaid = onPaid;
    }

    /** TicketCharge: {charge, ticket{_id}, paid, waitPay}. */
    JsonObject toCharge(Object charge) {
        return Json.obj("charge", charge, "ticket", Json.obj("_id", id), "paid", paid, "waitPay", !paid);
    }
}
