-- Number of root items seen at the point: newest versions per external id across the point chain
-- (:PointId), not deleted, with no parent.
SELECT COUNT(i.DriveItemId) FROM Office365DriveItems i
WHERE i.DriveItemId IN (SELECT MAX(DriveItemId) FROM Office365DriveItems WHERE PointId IN (:PointId) GROUP BY ExternalDriveItemId)
  AND i.Status <> 'D'
  AND i.ParentDriveItemId IS NULL
