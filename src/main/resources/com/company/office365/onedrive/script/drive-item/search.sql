-- Items anywhere under the folder :ParentDriveItemId whose lower-cased name is LIKE :Name: the
-- newest version per external id across the point chain (:PointId), deleted ones included, at
-- most :Limit rows. The tree is walked by external ids, as versions of a folder share one.
WITH RECURSIVE latest (DriveItemId, ExternalDriveItemId, ParentExternalId) AS (
    SELECT l.DriveItemId, l.ExternalDriveItemId, p.ExternalDriveItemId
    FROM Office365DriveItems l LEFT JOIN Office365DriveItems p ON p.DriveItemId = l.ParentDriveItemId
    WHERE l.DriveItemId IN (SELECT MAX(DriveItemId) FROM Office365DriveItems WHERE PointId IN (:PointId) GROUP BY ExternalDriveItemId)
), tree (ExternalDriveItemId) AS (
    SELECT ExternalDriveItemId FROM Office365DriveItems WHERE DriveItemId = :ParentDriveItemId
    UNION ALL
    SELECT l.ExternalDriveItemId FROM latest l JOIN tree t ON l.ParentExternalId = t.ExternalDriveItemId
)
SELECT i.* FROM Office365DriveItems i JOIN latest l ON l.DriveItemId = i.DriveItemId
WHERE i.ExternalDriveItemId IN (SELECT ExternalDriveItemId FROM tree)
  AND i.DriveItemId <> :ParentDriveItemId
  AND LOWER(i.Name) LIKE :Name
ORDER BY i.DriveItemId
FETCH FIRST :Limit ROWS ONLY
