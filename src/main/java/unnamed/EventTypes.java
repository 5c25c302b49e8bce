/*
 * Numbers the four sync operations with fixed codes 1 to 4, read back through getCode rather than
 * the enum's ordinal.
 */
package unnamed;

public final class EventTypes {
    private EventTypes() {
    }

    public enum Operation {
        UPLOAD(1),
        DOWNLOAD(2),
        DELETE_LOCAL(3),
        DELETE_REMOTE(4);

        private final int code;

        Operation(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
