package com.company.product.exception;

/**
 * The internal kind of a CommonException; DEFAULT when none was set.
 */
public enum ExceptionCode {
    /**
     * Used whenever no code is given, a null one included.
     */
    DEFAULT,
    BAD_PARAM,
    BAD_UPLOAD_REQUEST,
    CONFLICT,
    EXPIRED_AUTH_TOKEN_IN_PUBLIC_URL,
    FORBIDDEN,
    ITEM_NOT_FOUND,
    LOCKED,
    MS_GRAPH_INTERNAL_ERROR,
    PARSE,
    PATH_IS_TOO_LONG,
    RESOURCE_MODIFIED,
    RESOURCE_NOT_FOUND,
    RETRY_REACHED,
    THROTTLING
}
