// Stand-in for the remote storage server's client library, which can't be had here. The
// RemoteClient stand-in keeps the store in a local folder.
package unnamed;

/**
 * An upload that could not be written to the store.
 */
public class UploadException extends Exception {

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
