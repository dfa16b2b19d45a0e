package com.nakivo.nbr.controller.remote.protocol;

/**
 * Hand-written companion of the generated PrimaryProtocol: the error ids sent to the host in
 * Status.error.
 */
public final class PrimaryProtocolExtender {

    /**
     * The host reads these numbers as they stand, so changing or reusing one changes its meaning.
     * No error uses 0.
     */
    public enum ErrorCode {
        GENERIC(1),
        NOT_ENOUGH_PERMISSION(2),
        EXTERNAL_OBJECT_NOT_FOUND(3),
        PATH_IS_TOO_LONG(4),
        DRIVE_ITEM_LOCKED(5),
        MS_GRAPH_TOO_MANY_REQUESTS(6),
        MS_GRAPH_INTERNAL_SERVER_ERROR(7),
        MS_GRAPH_SERVICE_UNAVAILABLE(8);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private PrimaryProtocolExtender() {
    }
}
