package com.company.core.pipe;

import com.company.core.dao.FileDao;
import com.company.core.dao.model.PointRow;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Leads blobs from a source repository to a target one during a backup copy.
 */
public class PipeProvider {

    private final FileDao source;
    private final FileDao target;

    public PipeProvider(FileDao source, FileDao target) {
        this.source = source;
        this.target = target;
    }

    /**
     * A row carried over from an earlier point: the target gets its blob unless it holds it
     * already.
     */
    public void fileNotChanged(Row row, PointRow pointRow, BlobPrefix prefix) {
        // A blob the target already holds is not copied again.
        if (target.getFile(row, pointRow, prefix).exists()) {
            return;
        }
        File file = source.getFile(row, pointRow, prefix);
        // A row with no source blob gets none in the target, and no error is raised.
        if (!file.exists()) {
            return;
        }
        // The stream is closed after the save, also when the save fails.
        try (InputStream is = Files.newInputStream(file.toPath())) {
            target.save(is, pointRow, row, prefix);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
