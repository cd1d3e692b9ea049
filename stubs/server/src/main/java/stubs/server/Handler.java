// Part of the stand-in for the app's backend: one route's handler.
package stubs.server;

/**
 * Answers a request with a JSON value: a JsonElement, or any object Gson serialises
 * (null answers {}). Throws HttpError for a 4xx answer.
 */
@FunctionalInterface
public interface Handler {
    Object handle(Request req) throws Exception;
}
