// Part of the stand-in for the app's backend: the server on the manual-IP environment's two ports.
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One router behind HOST:oldPort (domain_old, 9010) and HOST:v4Port (domain_v4, 4004); HOST is 127.0.0.1
 * unless the system property stub.host names another loopback address.
 * Port 0 binds a free port; oldPort()/v4Port() tell which.
 */
public final class MangoServer {
    public static final int OLD_PORT = 9010;
    public static final int V4_PORT = 4004;
    public static final String HOST = System.getProperty("stub.host", "127.0.0.1");

    /** Each job's routes; a new job adds its class here. */
    private static Routes[] routes() {
        return new Routes[]{
                new RecordRoutes(),
                new StartRoutes(),
                new OssRoutes(),
                new HelpRoutes(),
                new AccountRoutes(),
                new InviteRoutes(),
                new JoinBikeRoutes(),
                new ActivityCentreRoutes(),
                new OrderRoutes(),
                new ProfileRoutes(),
                new WalletRoutes(),
                new CouponRoutes(),
                new StudyRoutes(),
                new ReservationRoutes(),
                new RideRoutes(),
        };
    }

    private final State state = new State();
    private final Router router = new Router(state);
    private final ExecutorService executor;
    private final HttpServer oldServer;
    private final HttpServer v4Server;

    private MangoServer(int oldPort, int v4Port) throws IOException {
        for (Routes r : routes()) {
            r.register(router);
        }
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "mango-server-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        oldServer = bind(oldPort);
        HttpServer v4;
        try {
            v4 = bind(v4Port);
        } catch (IOException e) {
            oldServer.stop(0);
            executor.shutdownNow();
            throw e;
        }
        v4Server = v4;
        oldServer.start();
        v4Server.start();
    }

    private HttpServer bind(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        s.createContext("/", router);
        s.setExecutor(executor);
        return s;
    }

    public static MangoServer start(int oldPort, int v4Port) {
        try {
            MangoServer server = new MangoServer(oldPort, v4Port);
            log("listening on " + HOST + ":" + server.oldPort() + " (domain_old) and " + HOST + ":"
                    + server.v4Port() + " (domain_v4)");
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind " + HOST + ":" + oldPort + "/" + v4Port, e);
        }
    }

    public void stop() {
        oldServer.stop(0);
        v4Server.stop(0);
        executor.shutdownNow();
        log("stopped");
    }

    public State state() {
        return state;
    }

    public int oldPort() {
        return oldServer.getAddress().getPort();
    }

    public int v4Port() {
        return v4Server.getAddress().getPort();
    }

    public static void log(String message) {
        System.out.println("[server] " + message);
    }

    /** Runs on 9010/4004 until killed. Optional arguments: lat lng city (the seed centre). */
    public static void main(String[] args) throws InterruptedException {
        MangoServer server = start(OLD_PORT, V4_PORT);
        if (args.length >= 2) {
            server.state().seed(Double.parseDouble(args[0]), Double.parseDouble(args[1]),
                    args.length >= 3 ? args[2] : State.DEFAULT_CITY);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }
}
