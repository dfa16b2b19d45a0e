package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.dao.model.PointRow;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Consumer;

/**
 * Blobs of the repository: files under blobs/&lt;prefix&gt;/&lt;row id&gt;, and prepared copies of
 * them in the prepared area.
 */
public class FileDao {

    private final SessionFactory<?, ?> sessionFactory;

    public FileDao(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public String getBlobFileName(Row row) {
        // The blob is named after column 0, the row id.
        return String.valueOf(row.getColumnValue(0));
    }

    public File getBlobFile(String blobFileName, BlobPrefix prefix) {
        // For example <repository>/blobs/<corrected prefix>/<row id>.
        return new File(String.join("/", RepositoryUtil.getRepositoryPath(sessionFactory), "blobs",
                StringUtils.getCorrectedBlobPrefix(prefix.getPrefix()), blobFileName));
    }

    private File getPreparedFile(String blobFileName, BlobPrefix prefix) {
        return new File(String.join("/", SaaS2StreamUtils.getBlobPath(sessionFactory),
                StringUtils.getCorrectedBlobPrefix(prefix.getPrefix()), blobFileName));
    }

    /**
     * The prepared copy when there is one, the stored blob otherwise; the file may not exist.
     */
    public File getFile(Row row, PointRow pointRow, BlobPrefix prefix) {
        // The prepared copy wins as long as it exists; after deletePrepared, reads fall back to
        // the stored blob.
        File prepared = getPreparedFile(getBlobFileName(row), prefix);
        return prepared.exists() ? prepared : getBlobFile(getBlobFileName(row), prefix);
    }

    /**
     * Stores the stream as the row's blob, replacing an earlier one; returns the bytes written.
     */
    public long save(InputStream is, PointRow pointRow, Row row, BlobPrefix prefix) {
        File file = getBlobFile(getBlobFileName(row), prefix);
        try {
            // Parent folders first, since Files.copy does not create them.
            Files.createDirectories(file.getParentFile().toPath());
            // Without REPLACE_EXISTING, Files.copy would throw FileAlreadyExistsException for an
            // earlier blob.
            return Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Copies the named blobs into the prepared area.
     */
    public void prepareFiles(List<String> blobFileNames, PointRow pointRow, BlobPrefix prefix) {
        try {
            for (String name : blobFileNames) {
                File blob = getBlobFile(name, prefix);
                File prepared = getPreparedFile(name, prefix);
                // Names without a stored blob are skipped.
                if (blob.exists()) {
                    Files.createDirectories(prepared.getParentFile().toPath());
                    Files.copy(blob.toPath(), prepared.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            // The first IOException stops the loop; copies made before it stay.
            throw CommonException.build(ex);
        }
    }

    /**
     * Deletes the prepared copy only; the stored blob stays.
     */
    public void deletePrepared(String blobFileName, BlobPrefix prefix) {
        try {
            Files.deleteIfExists(getPreparedFile(blobFileName, prefix).toPath());
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Hands the stream on in pieces of odRecoveryChunkSize bytes, the last one shorter.
     */
    public void readTo(InputStream is, Consumer<byte[]> consumer) throws IOException {
        // Read on every call; the default is 20 MiB, 20,971,520 bytes.
        int size = (int) ApplicationContextProvider.getLongEnvironmentProperty("odRecoveryChunkSize", 20L * 1024 * 1024);
        // readNBytes blocks until it has size bytes or the stream ends, so a 45 MiB stream gives
        // pieces of 20, 20 and 5 MiB, and the empty array at the end stops the loop.
        for (byte[] piece = is.readNBytes(size); piece.length > 0; piece = is.readNBytes(size)) {
            consumer.accept(piece);
        }
    }
}
