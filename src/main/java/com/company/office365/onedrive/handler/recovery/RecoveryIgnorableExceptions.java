/*
 * Turns the exceptions collected as ignorable during recovery into one failure that quotes the
 * first non-empty message.
 */
package com.company.office365.onedrive.handler.recovery;

import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class RecoveryIgnorableExceptions {

    private RecoveryIgnorableExceptions() {}

    public static void check(List<CommonException> ignorableExceptions) {
        // Nothing is thrown when buildMessage returns null, that is for a null list or when no
        // entry has a non-empty message.
        String message = buildMessage(ignorableExceptions);
        if (StringUtils.notEmpty(message)) {
            // The error code comes from the first list entry, which can differ from the entry
            // whose message is quoted.
            throw CommonException.newBuilder()
                    .setMessage(message)
                    .setCode(ignorableExceptions.get(0).getCode())
                    .setDescription(message)
                    .build();
        }
    }

    public static String buildMessage(List<CommonException> ignorableExceptions) {
        if (Objects.nonNull(ignorableExceptions)) {
            List<CommonException> withMessage = ignorableExceptions.stream()
                    .filter(e -> StringUtils.notEmpty(e.getMessage()))
                    .collect(Collectors.toList());
            // Only the first entry with a message is quoted; the rest are left to the logs.
            if (!withMessage.isEmpty()) {
                return String.format(
                        "Some of the items cannot be recovered because of the problems such as\n%s\nPlease, investigate the logs for details",
                        withMessage.get(0).getMessage());
            }
        }
        return null;
    }
}
