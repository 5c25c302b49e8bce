package unnamed;

/**
 * Lets a long file operation see that it should stop, and report its progress.
 */
public interface CancelToken {
    boolean isCancelled();

    default void onProgress(int percent) {
    }
}
