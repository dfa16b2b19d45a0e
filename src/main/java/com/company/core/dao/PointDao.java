package com.company.core.dao;

import com.company.core.dao.model.PointRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The points of the repository and their parent chains.
 */
public class PointDao extends AbstractDao<PointRow> {

    public PointDao() {
        super(null);
    }

    public PointRow get(String id) {
        PointRow filter = new PointRow();
        filter.setId(id);
        return get(filter);
    }

    /**
     * The point itself followed by its ancestors, newest first.
     */
    public List<PointRow> getAllParent(String pointId) {
        List<PointRow> points = new ArrayList<>();
        // The walk follows parent ids and stops at a point without a parent or at a parent id that
        // has no row.
        for (PointRow point = get(pointId); point != null; point = point.getParentId() == null ? null : get(point.getParentId())) {
            points.add(point);
        }
        return points;
    }

    public List<String> getAllParentIds(String pointId) {
        // Same order as getAllParent: the point first, then its ancestors.
        return getAllParent(pointId).stream().map(PointRow::getId).toList();
    }

    /**
     * The point whose parent this one is, or null for the newest point of a chain.
     */
    public PointRow getChild(String pointId) {
        PointRow filter = new PointRow();
        filter.setParentId(pointId);
        // When several points name this parent, only the first match is returned.
        return get(filter);
    }

    /**
     * The newest point of the object, or null when it has none.
     */
    public PointRow getNewest(String objectId) {
        PointRow filter = new PointRow();
        filter.setObjectId(objectId);
        List<PointRow> points = getRows(filter, EMPTY_CRITERIA);
        // One query per point; the newest is the one no other point names as its parent, and the
        // result is null when every point has a child.
        return points.stream().filter(p -> getChild(p.getId()) == null).findFirst().orElse(null);
    }
}
