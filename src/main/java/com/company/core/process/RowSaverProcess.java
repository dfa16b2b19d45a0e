package com.company.core.process;

import com.company.core.data.SessionFactory;
import com.company.product.row.Row;

import java.util.Collections;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Saves a row whose content is stored, in the repository of its session.
 */
@Component
public class RowSaverProcess {

    /**
     * Left is the session whose repository receives the row, right is the row. Each call saves
     * exactly one row.
     */
    public void handle(Pair<? extends SessionFactory<?, ?>, ? extends Row> sessionAndRow) {
        sessionAndRow.getLeft().getDaoFactory().getSystemDao().save(Collections.singletonList(sessionAndRow.getRight()));
    }
}
