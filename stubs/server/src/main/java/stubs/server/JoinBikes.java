// Part of the stand-in for the app's backend: joint-bike shares bought, the lease-back income they earn and its withdrawals.
package stubs.server;

import java.util.ArrayList;
import java.util.List;

/** Every method locks the state, as the router does around a handler. Money in fen. */
public final class JoinBikes {
    /** One bike's share; an order of amount buys amount / BIKE_PRICE bikes (at least one). */
    public static final long BIKE_PRICE = 200000;
    public static final int PAID = 1;
    public static final int EXPIRED = 2;
    public static final int BUYING_BACK = 3;
    public static final int BOUGHT_BACK = 4;
    public static final int WITHDRAW_PENDING = 0;
    public static final int WITHDRAW_DONE = 1;
    public static final int WITHDRAW_FAILED = 2;

    /** A paid share (JoinBikeBean); rcJoinBikeId is id. validDuration is the term in months. */
    public static final class Order {
        public final String id;
        public final String userId;
        public final long amount;
        public final int months;
        public final long createdAt;
        public int state = PAID;

        Order(String id, String userId, long amount, int months, long createdAt) {
            this.id = id;
            this.userId = userId;
            this.amount = amount;
            this.months = months;
            this.createdAt = createdAt;
        }

        public long stockNumber() {
            return Math.max(1, amount / BIKE_PRICE);
        }
    }

    /** Income of the user's bikes, or (fromUserId set) commission on an invited friend's share. */
    public static final class Income {
        public final String userId;
        public final String fromUserId;
        public final long amount;
        public final long at;

        Income(String userId, String fromUserId, long amount, long at) {
            this.userId = userId;
            this.fromUserId = fromUserId;
            this.amount = amount;
            this.at = at;
        }
    }

    public static final class Withdrawal {
        public final String userId;
        public final long amount;
        public final String channel;
        public final long at;
        public int state = WITHDRAW_PENDING;

        Withdrawal(String userId, long amount, String channel, long at) {
            this.userId = userId;
            this.amount = amount;
            this.channel = channel;
            this.at = at;
        }
    }

    private final State state;
    private final List<Order> orders = new ArrayList<>();
    private final List<Income> incomes = new ArrayList<>();
    private final List<Withdrawal> withdrawals = new ArrayList<>();

    JoinBikes(State state) {
        this.state = state;
    }

    /** A share paid for (its ticket paid): the user now has bikes and sees the dashboard, not the H5 page. */
    public Order addOrder(User user, long amount, int months) {
        synchronized (state) {
            Order o = new Order("joinBike-" + (orders.size() + 1), user.id, amount, months, state.now());
            orders.add(o);
            user.isJoinBikeH5 = false;
            MangoServer.log("join bike " + o.id + " " + amount + " for " + months + " months by " + user.id);
            return o;
        }
    }

    /** The user's orders, newest first; a paid share past its term has expired. */
    public List<Order> orders(User user) {
        synchronized (state) {
            List<Order> mine = new ArrayList<>();
            for (Order o : orders) {
                if (o.userId.equals(user.id)) {
                    if (o.state == PAID && state.now() > o.createdAt + o.months * 30L * 24 * 3600_000L) {
                        o.state = EXPIRED;
                    }
                    mine.add(0, o);
                }
            }
            return mine;
        }
    }

    public Order order(String id) {
        synchronized (state) {
            for (Order o : orders) {
                if (o.id.equals(id)) {
                    return o;
                }
            }
            return null;
        }
    }

    /** The lease-back income of the user's bikes (fromUser null) or commission on an invited friend's share. */
    public Income addIncome(User user, User fromUser, long amount, long at) {
        synchronized (state) {
            Income i = new Income(user.id, fromUser == null ? null : fromUser.id, amount, at);
            incomes.add(i);
            return i;
        }
    }

    /** The user's incomes, newest first: own (invite false) or from invited friends (invite true). */
    public List<Income> incomes(User user, boolean invite) {
        synchronized (state) {
            List<Income> mine = new ArrayList<>();
            for (Income i : incomes) {
                if (i.userId.equals(user.id) && (i.fromUserId != null) == invite) {
                    mine.add(0, i);
                }
            }
            return mine;
        }
    }

    public List<Withdrawal> withdrawals(User user) {
        synchronized (state) {
            List<Withdrawal> mine = new ArrayList<>();
            for (Withdrawal w : withdrawals) {
                if (w.userId.equals(user.id)) {
                    mine.add(0, w);
                }
            }
            return mine;
        }
    }

    /** All income less what has been withdrawn or is being withdrawn. */
    public long balance(User user) {
        synchronized (state) {
            long sum = 0;
            for (Income i : incomes) {
                if (i.userId.equals(user.id)) {
                    sum += i.amount;
                }
            }
            return sum - withdrawn(user);
        }
    }

    public long withdrawn(User user) {
        synchronized (state) {
            long sum = 0;
            for (Withdrawal w : withdrawals) {
                if (w.userId.equals(user.id) && w.state != WITHDRAW_FAILED) {
                    sum += w.amount;
                }
            }
            return sum;
        }
    }

    Withdrawal withdraw(User user, long amount, String channel) {
        synchronized (state) {
            Withdrawal w = new Withdrawal(user.id, amount, channel, state.now());
            withdrawals.add(w);
            return w;
        }
    }
}
