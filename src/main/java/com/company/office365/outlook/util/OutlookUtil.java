/*
 * Logs how newly built rows differ from stored rows in chosen columns, pairing them by one key
 * column; it only reports and changes nothing.
 */
package com.company.office365.outlook.util;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.product.row.Row;

import java.util.List;
import java.util.Objects;

public final class OutlookUtil {

    private OutlookUtil() {
    }

    /**
     * Logs, for each new row that has a stored row with the same key column, the compared columns
     * whose values differ.
     */
    public static <R extends Row> void showDifferenceRows(SessionFactory<?, ?> sessionFactory, OutlookDao<R> dao,
                                                          List<R> existingRows, List<R> newRows,
                                                          int[] checksumIndexes, int keyIndex) {
        // Each new row is checked against each stored row, so the work grows with the product of
        // both list sizes; several stored rows with the same key each log their own differences.
        for (R row : newRows) {
            for (R existing : existingRows) {
                // Objects.equals makes two null keys match, so rows without a key are compared
                // with each other.
                if (!Objects.equals(existing.getColumnValue(keyIndex), row.getColumnValue(keyIndex))) {
                    continue;
                }
                for (int index : checksumIndexes) {
                    if (!Objects.equals(existing.getColumnValue(index), row.getColumnValue(index))) {
                        // Logs the key, the column name taken from the new row, then the old and
                        // new values, e.g. "k1" Name: "Old" => "New".
                        sessionFactory.info("\"{}\" {}: \"{}\" => \"{}\"", row.getColumnValue(keyIndex),
                                row.getColumnNames()[index], existing.getColumnValue(index), row.getColumnValue(index));
                    }
                }
            }
        }
    }
}
