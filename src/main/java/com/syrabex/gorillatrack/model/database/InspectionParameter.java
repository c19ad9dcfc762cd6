/*
 * Maps the inspectionParameter table: a named value that belongs to one Inspection, which loads
 * these rows into its eager parameters collection. The value starts null and is filled in later
 * through setValue.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "inspectionParameter")
public class InspectionParameter {

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;
    @DatabaseField(columnName = "name")
    private String mName;
    @DatabaseField(columnName = "value")
    private String mValue;
    /**
     * canBeNull false makes the database reject a parameter saved without an inspection.
     */
    @DatabaseField(columnName = "idInspection", canBeNull = false, foreign = true)
    private Inspection mInspection;

    private InspectionParameter() {
    }

    public InspectionParameter(String name, Inspection inspection) {
        mName = name;
        mInspection = inspection;
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public Inspection getInspection() {
        return mInspection;
    }

    public void setValue(String value){
        mValue = value;
    }

}
