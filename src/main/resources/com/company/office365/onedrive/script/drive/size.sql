-- Size of the files of the drive :drive: the newest version per external id across the points
-- :points, not deleted, in a drive row of the same external id.
SELECT COALESCE(SUM(i.Size), 0) FROM Office365DriveItems i
WHERE i.DriveItemId IN (SELECT MAX(DriveItemId) FROM Office365DriveItems WHERE PointId IN (:points) GROUP BY ExternalDriveItemId)
  AND i.Container = FALSE
  AND i.Status <> 'D'
  AND i.DriveId IN (SELECT d.DriveId FROM Office365Drives d
                    WHERE d.ExternalDriveId = (SELECT e.ExternalDriveId FROM Office365Drives e WHERE e.DriveId = :drive))
