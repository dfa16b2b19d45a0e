-- Size of the files anywhere under the folder :id: the newest version per external id across the
-- points :points, not deleted.
WITH RECURSIVE latest (DriveItemId, ExternalDriveItemId, ParentExternalId) AS (
    SELECT l.DriveItemId, l.ExternalDriveItemId, p.ExternalDriveItemId
    FROM Office365DriveItems l LEFT JOIN Office365DriveItems p ON p.DriveItemId = l.ParentDriveItemId
    WHERE l.DriveItemId IN (SELECT MAX(DriveItemId) FROM Office365DriveItems WHERE PointId IN (:points) GROUP BY ExternalDriveItemId)
), tree (ExternalDriveItemId) AS (
    SELECT ExternalDriveItemId FROM Office365DriveItems WHERE DriveItemId = :id
    UNION ALL
    SELECT l.ExternalDriveItemId FROM latest l JOIN tree t ON l.ParentExternalId = t.ExternalDriveItemId
)
SELECT COALESCE(SUM(i.Size), 0) FROM Office365DriveItems i JOIN latest l ON l.DriveItemId = i.DriveItemId
WHERE i.ExternalDriveItemId IN (SELECT ExternalDriveItemId FROM tree)
  AND i.Container = FALSE
  AND i.Status <> 'D'
