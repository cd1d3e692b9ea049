// Part of the stand-in for the app's backend: an answer that is a file, not JSON.
package stubs.server;

/** A handler returns this to answer with the bytes as they are. */
public final class Raw {
    public final String contentType;
    public final byte[] data;

    public Raw(String contentType, byte[] data) {
        this.contentType = contentType;
        this.data = data;
    }
}
