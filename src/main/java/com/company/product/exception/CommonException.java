/*
 * An unchecked error that carries a protocol id, an internal code and a description. It is built
 * through the Builder, which each static shortcut uses. The Builder starts with code DEFAULT, an
 * empty description and id 0, and its build picks the message. The constructor replaces a null
 * code or description a second time, so a subclass passing null still keeps the non-null rule.
 */
package com.company.product.exception;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unchecked error of the back end. Its id is the protocol error id sent to the host, its code
 * the internal kind; the code is never null and the description never null.
 */
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonException.class);

    private final int id;
    private final ExceptionCode code;
    private final String description;

    protected CommonException(String message, Throwable cause, int id, ExceptionCode code, String description) {
        super(message, cause);
        this.id = id;
        this.code = Objects.requireNonNullElse(code, ExceptionCode.DEFAULT);
        this.description = Objects.requireNonNullElse(description, "");
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static CommonException build(String format, Object... args) {
        return newBuilder().setMessage(format, args).build();
    }

    public static CommonException build(String message, Throwable cause) {
        return newBuilder().setMessage(message).setCause(cause).build();
    }

    /**
     * With no message set, build takes the cause's message, e.g. an IOException "disk full" gives
     * "disk full".
     */
    public static CommonException build(Throwable cause) {
        return newBuilder().setCause(cause).build();
    }

    /**
     * The throwable itself when it is a CommonException, otherwise it wrapped.
     */
    public static CommonException cast(Throwable th) {
        return th instanceof CommonException ce ? ce : build(th);
    }

    /**
     * Swallows the throwable and logs it only at debug level; String.valueOf keeps a null argument
     * from failing.
     */
    public static void ignore(Throwable th) {
        LOGGER.debug("Ignored: {}", String.valueOf(th));
    }

    public static CommonException unsupported() {
        // Has no format arguments, so the text is used as it stands.
        return build("Unsupported operation");
    }

    public static CommonException unsupported(Object what) {
        return build("Unsupported: %s", what);
    }

    public int getId() {
        return id;
    }

    public ExceptionCode getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static class Builder {
        private String message;
        private Throwable cause;
        private int id;
        private ExceptionCode code = ExceptionCode.DEFAULT;
        private String description = "";

        public Builder setMessage(String format, Object... args) {
            // The text goes through String.format only when arguments are given, so a message with
            // a lone "%" and no arguments is kept as written.
            this.message = args.length == 0 ? format : String.format(format, args);
            return this;
        }

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setCode(ExceptionCode code) {
            this.code = code;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * Without a message the cause's message, or the code's name, is used.
         */
        public CommonException build() {
            // Message order: the set message, then the cause's message, then the cause's class
            // name when that message is null, e.g. "java.io.IOException". With neither a message
            // nor a cause, the code's name is used, such as "DEFAULT".
            String text = message;
            if (text == null && cause != null) {
                text = Objects.requireNonNullElse(cause.getMessage(), cause.getClass().getName());
            }
            return new CommonException(Objects.requireNonNullElse(text, String.valueOf(code)), cause, id, code, description);
        }
    }
}
