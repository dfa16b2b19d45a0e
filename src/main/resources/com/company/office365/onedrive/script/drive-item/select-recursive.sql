-- Children of the folder as seen at the point: the newest version per external id across the
-- point chain (:PointId), not deleted, whose parent row has the folder's external id.
SELECT i.* FROM Office365DriveItems i
WHERE i.DriveItemId IN (SELECT MAX(DriveItemId) FROM Office365DriveItems WHERE PointId IN (:PointId) GROUP BY ExternalDriveItemId)
  AND i.Status <> 'D'
  AND i.ParentDriveItemId IN (SELECT p.DriveItemId FROM Office365DriveItems p
                              WHERE p.ExternalDriveItemId = (SELECT f.ExternalDriveItemId FROM Office365DriveItems f WHERE f.DriveItemId = :ParentDriveItemId))
ORDER BY i.Container DESC, CASE WHEN i.Container THEN LOWER(i.Name) END DESC, i.Created DESC, i.DriveItemId
