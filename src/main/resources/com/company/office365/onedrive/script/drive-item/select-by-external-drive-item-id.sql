-- Versions of an item in the point chain (:PointId), the newest first.
SELECT i.* FROM Office365DriveItems i
WHERE i.ExternalDriveItemId = :ExternalDriveItemId AND i.PointId IN (:PointId)
ORDER BY i.DriveItemId DESC
