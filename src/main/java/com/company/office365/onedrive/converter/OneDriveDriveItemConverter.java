/*
 * Maps between the OneDrive DriveItem gateway object and its stored DriveItemRow. Reading a row
 * back fills the id, name, dates and size only. Writing a row also records the container flag, the
 * eTag taken from the raw value, the last modifier's email and one content hash. Missing file and
 * hash parts are swapped for empty objects so the hash lookup needs no null checks.
 */
package com.company.office365.onedrive.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.File;
import com.company.office365.onedrive.gate.model.item.Hashes;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OneDriveDriveItemConverter extends AbstractConverter<DriveItem, DriveItemRow> {

    @Override
    protected Converter<DriveItemRow, DriveItem> row2dto() {
        return new Converter<DriveItemRow, DriveItem>() {
            @Override
            public DriveItem convert(DriveItemRow row) {
                DriveItem dto = new DriveItem();
                dto.setId(row.getExternalId());
                dto.setName(row.getName());
                dto.setCreatedDateTime(row.getCreated());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setSize(row.getSize());
                // The container flag, eTag, modifier and hash stored on the row are not set on the
                // returned object.
                return dto;
            }
        };
    }

    @Override
    protected Converter<DriveItem, DriveItemRow> dto2row() {
        return new Converter<DriveItem, DriveItemRow>() {
            @Override
            public DriveItemRow convert(DriveItem dto) {
                DriveItemRow row = new DriveItemRow();
                // Null names become empty and are held to the item name limit.
                row.setName(StringUtils.correctValue(dto.getName(),"",OneDriveUtil.MAX_DRIVE_ITEM_NAME_LENGTH));
                row.setExternalId(dto.getId());
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                // A missing size is stored as 0.
                row.setSize(CommonUtils.valueOrDefault(dto.getSize(), 0L));
                row.setContainer(dto.isContainer());
                row.setETag(OneDriveUtil.getEtagFromRawData(dto.geteTag()));

                // The modifier stays unset unless both lastModifiedBy and its user are present.
                if (Objects.nonNull(dto.getLastModifiedBy())
                        && Objects.nonNull(dto.getLastModifiedBy().getUser())) {
                    row.setModifiedBy(dto.getLastModifiedBy().getUser().getEmail());
                }

                File file = dto.getFile();
                if (Objects.isNull(file)) {
                    file = new File();
                }

                Hashes hashes = file.getHashes();
                if (Objects.isNull(hashes)) {
                    hashes = new Hashes();
                }

                // Only one hash is kept, taken in the order quickXor, crc32, sha1: an item with an
                // empty quickXor but with crc32 and sha1 present stores crc32. If none is
                // non-empty, the hash is left unset.
                if (StringUtils.notEmpty(hashes.getQuickXorHash())) {
                    row.setHash(hashes.getQuickXorHash());
                } else if (StringUtils.notEmpty(hashes.getCrc32Hash())) {
                    row.setHash(hashes.getCrc32Hash());
                } else if (StringUtils.notEmpty(hashes.getSha1Hash())) {
                    row.setHash(hashes.getSha1Hash());
                }

                return row;
            }
        };
    }
}
