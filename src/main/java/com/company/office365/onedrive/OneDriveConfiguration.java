/*
 * Registers OneDrive drive-item storage with the shared blob cleanup and retention helpers once,
 * after Spring builds this configuration, and brings in the module's component scan and properties
 * file.
 */
package com.company.office365.onedrive;

import com.company.core.BlobCleanup;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.product.data.BlobPrefix;

import jakarta.annotation.PostConstruct;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan("com.company.office365.onedrive")
@PropertySource("classpath:com/company/office365/onedrive/onedrive.properties")
public class OneDriveConfiguration {
    @PostConstruct
    private void init() {
        // Content blobs named by the drive-item prefix plus content.blob are tied to DriveItemRow
        // through its id column.
        BlobCleanup.registerHandler(BlobPrefix.OFFICE365_DRIVE_ITEM.getPrefix() + "content.blob",
                DriveItemRow.class, DriveItemRow.ID_INDEX);
        // Items refer to other items through the parent id, and to drives through the drive id.
        RetentionUtil.registerReference(DriveItemRow.class, DriveItemRow.class, DriveItemRow.PARENT_ID_INDEX);
        RetentionUtil.registerReference(DriveRow.class, DriveItemRow.class, DriveItemRow.DRIVE_ID_INDEX);
    }
}
