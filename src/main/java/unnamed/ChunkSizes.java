package unnamed;

public final class ChunkSizes {
    private ChunkSizes() {
    }

    public static final class Upload {
        private Upload() {
        }

        /** Bytes of encrypted content in each uploaded chunk. */
        public static final long DEFAULT_CHUNK_SIZE = 1024 * 1024;
    }
}
