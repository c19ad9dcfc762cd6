/*
 * Loads one owner's EldDocument rows of a given category from the ORMLite store, sorted by the
 * time column.
 */
package com.syrabex.gorillatracks.helpers;

import com.j256.ormlite.stmt.QueryBuilder;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.sql.SQLException;
import java.util.List;

public class DocumentHelper {
    /**
     * orderByRaw adds "time" as raw SQL, so the rows come back ascending by that column. An empty
     * list is returned when nothing matches.
     */
    public static List<EldDocument> queryDocuments(final long ownerId, final int category) throws SQLException {
        final QueryBuilder<EldDocument, Long> qb
                = DatabaseProvider.getInstance().getEldDocumentDao().queryBuilder();

        List<EldDocument> documents = qb.orderByRaw("time").where()
                .eq("category", category)
                .and()
                .eq("idOwner", ownerId)
                .query();
        return documents;
    }
}
