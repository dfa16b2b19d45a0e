-- Active root items of the drive for recovery: the newest version per external id across the
-- point chain (:PointId), not deleted, with no parent, in a drive row of the same external id.
SELECT i.* FROM Office365DriveItems i
WHERE i.DriveItemId IN (SELECT MAX(DriveItemId) FROM Office365DriveItems WHERE PointId IN (:PointId) GROUP BY ExternalDriveItemId)
  AND i.Status <> 'D'
  AND i.ParentDriveItemId IS NULL
  AND i.DriveId IN (SELECT d.DriveId FROM Office365Drives d
                    WHERE d.ExternalDriveId = (SELECT e.ExternalDriveId FROM Office365Drives e WHERE e.DriveId = :DriveId))
ORDER BY i.Container DESC, CASE WHEN i.Container THEN LOWER(i.Name) END DESC, i.Created DESC, i.DriveItemId
