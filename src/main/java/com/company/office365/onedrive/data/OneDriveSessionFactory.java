/*
 * Session factory for OneDrive jobs that adds three progress counters, for drives, folders and
 * files, to the Outlook session factory it extends. Folders and files are tracked separately but
 * belong to the same logical step. getStepInfos reports them as one merged step after the drive
 * step. fillBackupDetails still writes each counter under its own key, after the parent has filled
 * its own details.
 */
package com.company.office365.onedrive.data;

import com.company.core.data.DetailedInfo;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OneDriveSessionFactory<D extends OneDriveDaoFactory, G extends OneDriveGateFactory> extends OutlookSessionFactory<D, G> {

    private final DetailedInfo detailedDrives;
    private final DetailedInfo detailedFolders;
    private final DetailedInfo detailedFiles;

    public OneDriveSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesRepository) {
        super(request, resourcesRepository);

        detailedDrives = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_DRIVE_METADATA);
        detailedFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT);
        detailedFiles = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT);
    }

    public DetailedInfo getDetailedDrives() {
        return detailedDrives;
    }

    public DetailedInfo getDetailedFolders() {
        return detailedFolders;
    }

    public DetailedInfo getDetailedFiles() {
        return detailedFiles;
    }

    /**
     * Returns two entries in order: the drive step first, then folders and files merged under the
     * item step, so progress shows one item step while the counts stay apart.
     */
    protected List<DetailedInfo> getStepInfos() {
        return Arrays.asList(
            detailedDrives,
            SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT, detailedFolders, detailedFiles));
    }

    @Override
    protected void fillBackupDetails(Map<String, Object> details) {
        // Parent details are written first, and the OneDrive counters are added after them under
        // short literal keys.
        super.fillBackupDetails(details);
        fillBackupDetails(details, "cnt_drv", detailedDrives);
        fillBackupDetails(details, "cnt_od_fldr", detailedFolders);
        fillBackupDetails(details, "cnt_od_file", detailedFiles);
    }
}
