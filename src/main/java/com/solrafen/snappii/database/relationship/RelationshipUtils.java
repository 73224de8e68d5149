package com.solrafen.snappii.database.relationship;

import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the relationships between the config's data sources. Each data source lists the
 * relationships that it takes part in, as parent or as child.
 */
public final class RelationshipUtils {
    private RelationshipUtils() {
    }

    /**
     * The relationship whose child is the first data source and whose parent is the second; null
     * when either is null or they are not related that way.
     */
    public static Relationship getCommonRelationship(DataSource child, DataSource parent) {
        if (child == null || parent == null) {
            return null;
        }
        List<Relationship> candidates = new ArrayList<>(child.getRelationships());
        candidates.addAll(parent.getRelationships());
        for (Relationship relationship : candidates) {
            if (relationship.getChildDataSourceId() == child.getId() && relationship.getParentDataSourceId() == parent.getId()) {
                return relationship;
            }
        }
        return null;
    }

    /**
     * The relationships in which the data source is the parent; none for a null data source.
     */
    public static List<Relationship> getChildRelationships(DataSource dataSource) {
        List<Relationship> result = new ArrayList<>();
        if (dataSource != null) {
            for (Relationship relationship : dataSource.getRelationships()) {
                if (relationship.getParentDataSourceId() == dataSource.getId()) {
                    result.add(relationship);
                }
            }
        }
        return result;
    }
}
