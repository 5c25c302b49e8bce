/*
 * Exposes one shared cipher as an enum singleton that forwards each FileCipherApi call to a
 * CipherEngine. The engine is built from the account's encryption key when the enum is first used,
 * so the key is read only once per class load.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

public enum FileCipher implements FileCipherApi {

    INSTANCE;

    /**
     * SyncDownloadFileTask rejects downloaded payloads shorter than this many bytes before
     * decryption.
     */
    public static final long MIN_CONTENT_LENGTH = 128;

    private final FileCipherApi cipher;

    private FileCipher() {
        cipher = new CipherEngine(AccountSettings.INSTANCE.getEncryptionKey().getValue());
    }

    @Override
    public void decryptStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        cipher.decryptStream(inputStream, outputStream);
    }

    @Override
    public void decryptFile(File inputFile, OutputStream outputStream, CancelToken progressMonitor) throws IOException {
        cipher.decryptFile(inputFile, outputStream, progressMonitor);

    }

    /**
     * Creates or truncates outputFile, and try-with-resources closes it even when decryption
     * throws, leaving any partial output in place.
     */
    public void decryptFileTo(File inputFile, File outputFile, CancelToken progressMonitor) throws IOException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
            cipher.decryptFile(inputFile, fileOutputStream, progressMonitor);
        }
    }

    @Override
    public List<File> encryptFile(File inputFile, long chunkSize, CancelToken progressMonitor) throws IOException {
        return cipher.encryptFile(inputFile, chunkSize, progressMonitor);
    }

    @Override
    public List<File> encryptFileChunks(String baseName, RandomAccessFile randomAccessFile,
            long chunkSize, CancelToken progressMonitor) throws IOException {
        return cipher.encryptFileChunks(baseName, randomAccessFile, chunkSize, progressMonitor);
    }

    @Override
    public boolean isValidEncryptedFile(File file) {
        return cipher.isValidEncryptedFile(file);
    }
}
