// Part of the stand-in for the app's backend: a group of routes (one class per job).
package stubs.server;

/** Registers one job's routes; add the class to MangoServer.routes(). */
public interface Routes {
    void register(Router router);
}
