package com.solrafen.snappii.database.relationship;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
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
     * The ids of the data source's fields that hold the parent row of a relationship in which it
     * is the child (a junction data source links many-to-many rows, so those name no field).
     */
    public static List<String> getFieldsWithRelations(DataSource dataSource) {
        List<String> result = new ArrayList<>();
        for (Relationship relationship : dataSource.getRelationships()) {
            if (relationship.getChildDataSourceId() == dataSource.getId()
                    && relationship.getType() != Relationship.Type.MANY_TO_MANY
                    && relationship.getChildIdField() != null) {
                result.add(relationship.getChildIdField());
            }
        }
        return result;
    }

    /**
     * The same by the data sources' ids in the app's config.
     */
    public static Relationship getCommonRelationship(int childDataSourceId, int parentDataSourceId) {
        Config config = SnappiiApplication.getConfig();
        return getCommonRelationship(config.getDataSourceById(childDataSourceId), config.getDataSourceById(parentDataSourceId));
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
