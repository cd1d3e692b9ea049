// Part of the stand-in for the app's backend: one order of the signed-in user with its track.
package stubs.server;

/** Kept apart from OrderRoutes: the ride's routes serve the same path. */
public final class OrderDetailRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.get("/client/v1/order/{id}", req -> OrderRoutes.ownOrder(req, req.param("id")).toDetailJson());
    }
}
