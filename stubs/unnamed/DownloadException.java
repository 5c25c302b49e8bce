// Stand-in for the remote storage server's client library, which can't be had here. The
// RemoteClient stand-in keeps the store in a local folder.
package unnamed;

/**
 * A download that could not be read from the store.
 */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
