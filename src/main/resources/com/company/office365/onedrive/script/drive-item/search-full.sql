-- Items of the whole drive whose lower-cased name is LIKE :Name: the newest version per external
-- id across the point chain (:PointId), deleted ones included, at most :Limit rows.
SELECT i.* FROM Office365DriveItems i
WHERE i.DriveItemId IN (SELECT MAX(DriveItemId) FROM Office365DriveItems WHERE PointId IN (:PointId) GROUP BY ExternalDriveItemId)
  AND i.DriveId IN (SELECT d.DriveId FROM Office365Drives d
                    WHERE d.ExternalDriveId = (SELECT e.ExternalDriveId FROM Office365Drives e WHERE e.DriveId = :DriveId))
  AND LOWER(i.Name) LIKE :Name
ORDER BY i.DriveItemId
FETCH FIRST :Limit ROWS ONLY
