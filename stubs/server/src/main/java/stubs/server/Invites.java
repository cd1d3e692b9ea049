// Part of the stand-in for the app's backend: who invited whom, the rebates inviters earn and the SMS invites sent.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Every method locks the state, as the router does around a handler. Money in fen. */
public final class Invites {
    /** Ride coupon a friend's real-name check earns the inviter (ShareInfoBean discountType 3). */
    public static final int CERT_AWARD = 300;
    /** Ride coupon a friend's first ride earns the inviter (discountType 2). */
    public static final int RIDE_AWARD = 500;

    /** A rebate the inviter earned from an invited friend's spending. */
    public static final class Rebate {
        public final String userId;
        public final String fromUserId;
        public final long amount;
        public final long at;

        Rebate(String userId, String fromUserId, long amount, long at) {
            this.userId = userId;
            this.fromUserId = fromUserId;
            this.amount = amount;
            this.at = at;
        }
    }

    private final State state;
    private final Map<String, String> invitedBy = new LinkedHashMap<>();
    private final List<Rebate> rebates = new ArrayList<>();
    private final Map<String, Set<String>> smsSent = new LinkedHashMap<>();

    Invites(State state) {
        this.state = state;
    }

    /** The friend signed up through the inviter's link. */
    public void invite(User inviter, User friend) {
        synchronized (state) {
            invitedBy.put(friend.id, inviter.id);
        }
    }

    /** The users the inviter brought in, in the order they joined. */
    public List<User> friendsOf(User inviter) {
        synchronized (state) {
            List<User> friends = new ArrayList<>();
            for (Map.Entry<String, String> e : invitedBy.entrySet()) {
                if (e.getValue().equals(inviter.id)) {
                    friends.add(state.user(e.getKey()));
                }
            }
            return friends;
        }
    }

    /** The friend spent money; the inviter (if any) earns amount as a rebate. */
    public Rebate addRebate(User friend, long amount) {
        synchronized (state) {
            String inviter = invitedBy.get(friend.id);
            if (inviter == null) {
                throw new IllegalStateException(friend.id + " was not invited");
            }
            Rebate r = new Rebate(inviter, friend.id, amount, state.now());
            rebates.add(r);
            return r;
        }
    }

    public List<Rebate> rebates() {
        synchronized (state) {
            return new ArrayList<>(rebates);
        }
    }

    public long rebateTotal(String userId, String fromUserId) {
        synchronized (state) {
            long sum = 0;
            for (Rebate r : rebates) {
                if (r.userId.equals(userId) && (fromUserId == null || r.fromUserId.equals(fromUserId))) {
                    sum += r.amount;
                }
            }
            return sum;
        }
    }

    /** The tels the user has sent an invite SMS to. */
    public Set<String> smsSent(User user) {
        synchronized (state) {
            Set<String> sent = smsSent.get(user.id);
            return sent == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(sent);
        }
    }

    void recordSms(User user, List<String> tels) {
        synchronized (state) {
            Set<String> sent = smsSent.get(user.id);
            if (sent == null) {
                sent = new LinkedHashSet<>();
                smsSent.put(user.id, sent);
            }
            sent.addAll(tels);
        }
    }
}
