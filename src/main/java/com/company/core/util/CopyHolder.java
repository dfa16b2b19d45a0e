package com.company.core.util;

import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One row of a backup copy with the blob files that go with it.
 */
public record CopyHolder(Row row, List<Pair<File, BlobPrefix>> files) {
}
