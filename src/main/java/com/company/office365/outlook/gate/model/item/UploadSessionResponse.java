package com.company.office365.outlook.gate.model.item;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A Graph upload session: where the chunks go, until when, and which ranges it still expects.
 */
@Getter
@Setter
public class UploadSessionResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String uploadUrl;
    /**
     * Kept as the service's text; nothing here parses it to a time.
     */
    private String expirationDateTime;
    private List<String> nextExpectedRanges;
}
