/*
 * Implementations take either a file or a RandomAccessFile read under a base name, and return the
 * chunk files produced for a given chunk size. Decryption writes into the OutputStream the caller
 * passes, and the file-level calls accept a CancelToken. isValidEncryptedFile answers a yes-or-no
 * check on a file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Encrypts a file into chunk files and decrypts an encrypted file or stream.
 */
public interface FileCipherApi {
    void decryptStream(InputStream inputStream, OutputStream outputStream) throws IOException;

    void decryptFile(File inputFile, OutputStream outputStream, CancelToken progressMonitor) throws IOException;

    List<File> encryptFile(File inputFile, long chunkSize, CancelToken progressMonitor) throws IOException;

    List<File> encryptFileChunks(String baseName, RandomAccessFile randomAccessFile, long chunkSize,
            CancelToken progressMonitor) throws IOException;

    boolean isValidEncryptedFile(File file);
}
