package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Graph object that names its type in "@odata.type".
 */
public class ODataType extends BaseResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Bound by annotation because the JSON name starts with "@", which no Java field name can.
     */
    @JsonProperty("@odata.type")
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
