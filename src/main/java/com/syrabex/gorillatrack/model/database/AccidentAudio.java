/*
 * ORMLite entity for one audio recording, holding its file name and its length in seconds;
 * accidents and witnesses refer to it through their audioId columns.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "accidentAudio")
public class AccidentAudio {

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    @DatabaseField(columnName = "secondsLength")
    private Integer mSecondsLength;

    @DatabaseField(columnName = "fileName")
    private String mFileName;

    /**
     * Private no-argument constructor lets ORMLite create instances when it reads rows.
     */
    private AccidentAudio() { }

    public AccidentAudio(Integer secondsLength, String fileName) {
        mSecondsLength = secondsLength;
        mFileName = fileName;
    }

    public Long getId() {
        return mId;
    }

    public Integer getSecondsLength() {
        return mSecondsLength;
    }

    public String getFileName() {
        return mFileName;
    }

}
