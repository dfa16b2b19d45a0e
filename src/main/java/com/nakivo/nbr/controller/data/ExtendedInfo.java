package com.nakivo.nbr.controller.data;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The details of a warning that the session hands to the host.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExtendedInfo {
    /**
     * With chain = true each generated setter returns this, so a warning can be filled in one
     * expression.
     */
    private String location;
    private String internalId;
    private DateTime dateTime;
    private String sourceObject;
    private String systemErrorCode;
    private String errorDescription;
}
