/*
 * Maps a stored address string to the location table, keyed by an assigned id rather than a
 * generated one; createFromNetwork wraps a bare address and leaves the id unset.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "location")
public class Location {
    public static final String FILED_NAME_ADDRESS = "address";

    @DatabaseField(columnName = "id", id = true)
    private Long mId;
    @DatabaseField(columnName = FILED_NAME_ADDRESS)
    private String mAddress;

    public Long getId() {
        return mId;
    }

    public String getAddress() {
        return mAddress;
    }

    public static Location createFromNetwork(String address) {
        Location result = new Location();
        result.mAddress = address;
        return result;
    }
}
