/*
 * Maps between the OneDrive Drive gateway object and its stored DriveRow in both directions, as
 * two converters handed to AbstractConverter. The row-to-object side copies the name, external id,
 * dates and type only, so quota sizes saved on the row are not carried back. The object-to-row
 * side normalises the name and dates and flattens the quota into total and used sizes.
 */
package com.company.office365.onedrive.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.Quota;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OneDriveDriveConverter extends AbstractConverter<Drive, DriveRow> {

    @Override
    protected Converter<DriveRow, Drive> row2dto() {
        return new Converter<DriveRow, Drive>() {
            @Override
            public Drive convert(DriveRow row) {
                Drive dto = new Drive();
                dto.setName(row.getName());
                // The object's id is the row's external id; the row's own id is not copied.
                dto.setId(row.getExternalId());
                dto.setCreatedDateTime(row.getCreated());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setDriveType(row.getType());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Drive, DriveRow> dto2row() {
        return new Converter<Drive, DriveRow>() {
            @Override
            public DriveRow convert(Drive dto) {
                DriveRow row = new DriveRow();
                // Null names become empty and are held to the drive name limit.
                row.setName(StringUtils.correctValue(dto.getName(),"",OneDriveUtil.MAX_DRIVE_NAME_LENGTH));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setExternalId(dto.getId());
                row.setType(dto.getDriveType());

                // A missing quota is replaced by an empty one so the size lookups below need no
                // null check; its absent totals then default to 0.
                Quota quota = dto.getQuota();
                if (Objects.isNull(quota)) {
                    quota = new Quota();
                }

                row.setTotalSize(CommonUtils.valueOrDefault(quota.getTotal(), 0L));
                row.setUsedSize(CommonUtils.valueOrDefault(quota.getUsed(), 0L));

                return row;
            }
        };
    }
}
