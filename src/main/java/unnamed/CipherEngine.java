/*
 * Encrypts a file into ordered temp chunk files and decrypts such a stream back. It uses a key
 * derived by PBKDF2 from the passphrase and a fresh random salt for every stream.
 * encryptFileChunks writes the header, ciphertext and tag through ChunkWriter, which splits the
 * bytes across files. Concatenating the chunks in order gives one stream that decryptStream
 * accepts. decryptStream rebuilds the key from the stored salt and hands out plaintext only after
 * the tag and the stored length both check out.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AES-GCM file encryption with a key derived from a passphrase. One encrypted stream is a
 * fixed-size header (magic, salt, IV, plain length, zero-filled to HEADER_LENGTH) followed by the
 * ciphertext and the GCM tag. The header is authenticated as additional data, so any change to
 * the header or the ciphertext, or a truncation, makes decryption fail.
 */
public class CipherEngine implements FileCipherApi {

    private static final Logger LOGGER = LogManager.getLogger(CipherEngine.class);

    /**
     * Eight ASCII bytes at the start of every header. hasMagic and isValidEncryptedFile look for
     * them.
     */
    private static final byte[] MAGIC = "FHCRYPT1".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_LENGTH = 16;
    /**
     * A 12-byte IV is the standard GCM nonce size. A new one is drawn for each stream.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The 128-bit tag adds 16 bytes after the ciphertext.
     */
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    /**
     * The header stores no iteration count, salt length or key size, so changing any of them
     * leaves existing streams undecryptable.
     */
    private static final int ITERATIONS = 65536;
    /** The header alone is MIN_CONTENT_LENGTH bytes, so even an empty input gives a valid size. */
    private static final int HEADER_LENGTH = (int) FileCipher.MIN_CONTENT_LENGTH;
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Source of every salt and IV.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Kept for the life of the engine, because each stream derives its own key.
     */
    private final char[] passphrase;

    public CipherEngine(String key) {
        this.passphrase = key == null ? new char[0] : key.toCharArray();
    }

    @Override
    public void decryptStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // readNBytes stops only at HEADER_LENGTH bytes or at end of stream, so a shorter array
        // means the stream ended inside the header.
        byte[] header = inputStream.readNBytes(HEADER_LENGTH);
        if (header.length < HEADER_LENGTH || !hasMagic(header)) {
            throw new IOException("Not an encrypted stream");
        }
        // The fields start after the 8-byte magic and span 16 + 12 + 8 = 36 bytes. Any bytes after
        // them up to HEADER_LENGTH are zero filler.
        ByteBuffer fields = ByteBuffer.wrap(header, MAGIC.length, SALT_LENGTH + IV_LENGTH + Long.BYTES);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        fields.get(salt);
        fields.get(iv);
        long plainLength = fields.getLong();

        // The plaintext is buffered in memory and written out only after both checks, so a damaged
        // stream writes nothing to outputStream.
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
            // The whole header, filler included, is fed as additional data exactly as on
            // encryption, so any changed byte in it fails the tag check.
            cipher.updateAAD(header);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // Everything up to end of stream counts as ciphertext plus tag, so trailing bytes also
            // fail authentication.
            while ((read = inputStream.read(buffer)) != -1) {
                // update can return null or an empty array while the cipher holds output back.
                byte[] out = cipher.update(buffer, 0, read);
                if (out != null) {
                    plain.write(out);
                }
            }
            // doFinal verifies the tag and throws a GeneralSecurityException on a mismatch or a
            // wrong key.
            plain.write(cipher.doFinal());
        } catch (GeneralSecurityException | ProviderException ex) {
            // A stream shorter than the tag comes as a ProviderException.
            throw new IOException("Could not decrypt: the stream is damaged or the key is wrong", ex);
        }
        // The encryptor stored the length before reading the file. A file that changed size during
        // encryption therefore authenticates but fails here, for example when the header says 1000
        // and 999 bytes decrypt.
        if (plain.size() != plainLength) {
            throw new IOException("Decrypted length " + plain.size() + " does not match " + plainLength);
        }
        plain.writeTo(outputStream);
    }

    @Override
    public void decryptFile(File inputFile, OutputStream outputStream, CancelToken progressMonitor) throws IOException {
        // Cancellation is checked only once, before the file is opened.
        if (progressMonitor.isCancelled()) {
            throw new IOException("cancelled");
        }
        try (InputStream inputStream = new FileInputStream(inputFile)) {
            decryptStream(inputStream, outputStream);
        }
        // No progress is reported between the start and this single 100.
        progressMonitor.onProgress(100);
    }

    @Override
    public List<File> encryptFile(File inputFile, long chunkSize, CancelToken progressMonitor) throws IOException {
        // The file is opened read-only and closed once all chunks are written. The chunk files
        // stay behind for the caller.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(inputFile, "r")) {
            return encryptFileChunks(inputFile.getName(), randomAccessFile, chunkSize, progressMonitor);
        }
    }

    /**
     * Encrypts the whole file from its start into temp chunk files of at most chunkSize bytes,
     * returned in order. On failure or cancellation the chunks made so far are deleted.
     */
    @Override
    public List<File> encryptFileChunks(String baseName, RandomAccessFile randomAccessFile, long chunkSize,
            CancelToken progressMonitor) throws IOException {
        // With zero, a chunk would never take a byte, and ChunkWriter.write would keep starting
        // new chunks without end.
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must be positive: " + chunkSize);
        }
        ChunkWriter writer = new ChunkWriter(baseName, chunkSize, progressMonitor);
        try {
            // Read before encrypting and stored in the header for decryptStream's length check.
            long plainLength = randomAccessFile.length();
            byte[] salt = randomBytes(SALT_LENGTH);
            byte[] iv = randomBytes(IV_LENGTH);
            byte[] header = new byte[HEADER_LENGTH];
            // ByteBuffer writes the length big-endian. The bytes after the fields stay zero.
            ByteBuffer.wrap(header).put(MAGIC).put(salt).put(iv).putLong(plainLength);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(salt), new GCMParameterSpec(TAG_BITS, iv));
            // Additional data must be given before any update call.
            cipher.updateAAD(header);
            writer.write(header);

            // Rewinds so the whole file is encrypted even if the caller left the file pointer
            // elsewhere.
            randomAccessFile.seek(0);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            int read;
            while ((read = randomAccessFile.read(buffer)) != -1) {
                writer.write(cipher.update(buffer, 0, read));
                done += read;
                // Math.max keeps an empty file from dividing by zero. Example: plainLength 200000
                // after the first 65536 bytes gives 6553600 / 200000 = 32 percent.
                progressMonitor.onProgress((int) (done * 100 / Math.max(plainLength, 1)));
            }
            // doFinal emits any remaining ciphertext and then the 16-byte tag.
            writer.write(cipher.doFinal());
            // Closes the last chunk so all its bytes are on disk before the list is returned.
            writer.close();
            return writer.chunks;
        } catch (GeneralSecurityException ex) {
            // Every chunk made so far is deleted before the failure is reported.
            writer.discard();
            throw new IOException("Could not encrypt " + baseName, ex);
        } catch (IOException | RuntimeException ex) {
            // A cancellation arrives here as the IOException thrown by nextChunk, so cancelled
            // work leaves no chunks.
            writer.discard();
            throw ex;
        }
    }

    @Override
    public boolean isValidEncryptedFile(File file) {
        // A file shorter than the header cannot hold a stream.
        if (file.length() < FileCipher.MIN_CONTENT_LENGTH) {
            return false;
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            // Only the magic is checked. The key and the content's integrity are checked only by
            // decryptStream.
            return hasMagic(inputStream.readNBytes(MAGIC.length));
        } catch (IOException ex) {
            LOGGER.warn("Could not read {}", file, ex);
            return false;
        }
    }

    private static boolean hasMagic(byte[] bytes) {
        // Compares just the first eight bytes, so a full header passes.
        return bytes.length >= MAGIC.length && Arrays.equals(bytes, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private SecretKey deriveKey(byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(passphrase, salt, ITERATIONS, KEY_BITS);
        try {
            // PBKDF2 with HMAC-SHA256, 65536 iterations and a 256-bit result, used as the AES key.
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // Clears the spec's own copy of the password. The passphrase field is left intact for
            // later streams.
            spec.clearPassword();
        }
    }

    /**
     * Writes bytes into consecutive temp chunk files, starting a new one when the current one is
     * full. The cancel token is checked before each new chunk.
     */
    private static class ChunkWriter {
        private final String baseName;
        private final long chunkSize;
        private final CancelToken progressMonitor;
        /**
         * Files in write order. The index in each temp name matches its position in this list.
         */
        private final List<File> chunks = new ArrayList<>();
        private OutputStream current;
        private long currentLength;

        ChunkWriter(String baseName, long chunkSize, CancelToken progressMonitor) {
            // Keeps temp file names short whatever the original name's length.
            this.baseName = baseName.length() > 64 ? baseName.substring(0, 64) : baseName;
            this.chunkSize = chunkSize;
            this.progressMonitor = progressMonitor;
        }

        void write(byte[] bytes) throws IOException {
            // Cipher.update can return null when it has no output yet.
            if (bytes == null) {
                return;
            }
            int offset = 0;
            while (offset < bytes.length) {
                // A chunk is opened only when a byte needs room, so a stream ending exactly at a
                // boundary leaves no empty last file.
                if (current == null || currentLength >= chunkSize) {
                    nextChunk();
                }
                // Example: chunkSize 100 with 90 bytes already written and a 30-byte write puts 10
                // bytes here, then opens a new chunk for the other 20.
                int length = (int) Math.min(bytes.length - offset, chunkSize - currentLength);
                current.write(bytes, offset, length);
                currentLength += length;
                offset += length;
            }
        }

        private void nextChunk() throws IOException {
            // Being checked only here, a cancel takes effect at the next chunk boundary.
            if (progressMonitor.isCancelled()) {
                throw new IOException("cancelled");
            }
            close();
            // createTempFile inserts a unique part between the prefix and the ".enc" suffix in the
            // system temp folder.
            File chunk = File.createTempFile(baseName + ".part" + chunks.size() + "-", ".enc",
                    AppConfig.Paths.Local.TEMP_DIR);
            chunks.add(chunk);
            current = new FileOutputStream(chunk);
            currentLength = 0;
        }

        void close() throws IOException {
            if (current != null) {
                current.close();
                current = null;
            }
        }

        /**
         * Called only on failure. It closes the open chunk and deletes every file listed.
         */
        void discard() {
            try {
                close();
            } catch (IOException ex) {
                LOGGER.warn("Could not close chunk", ex);
            }
            chunks.forEach(File::delete);
            chunks.clear();
        }
    }
}
