/*
 * Facet that adds nothing to BaseResponse; within this package the simple name System means this
 * class, not java.lang.System.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class System  extends BaseResponse {

    private static final long serialVersionUID = 8566105489021099745L;

}
