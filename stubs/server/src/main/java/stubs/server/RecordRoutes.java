// Part of the stand-in for the app's backend: the fire-and-forget record and analytics paths.
package stubs.server;

/** Each call is answered 200 {}. */
public final class RecordRoutes implements Routes {
    @Override
    public void register(Router router) {
        router.sink("POST", "/client/v5/record/userMonitor");
        router.sink("POST", "/client/v1/record/businessMonitor");
        router.sink("PUT", "/ad/adMonitor");
        router.sink("POST", "/client/v1/record/share");
        router.sink("POST", "/client/v1/record/shareV2");
        router.sink("PUT", "/client/v1/record/shareV2");
        router.sink("POST", "/client/v4/record/login");
        router.sink("POST", "/client/v3/record/orderFinish");
        router.sink("POST", "/client/v4/record/parkingLotPointAmendment");
    }
}
