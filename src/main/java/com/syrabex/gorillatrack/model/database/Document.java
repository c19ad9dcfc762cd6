/*
 * Maps a locally stored document row, linked to its owning User through the idOwner foreign
 * column, and builds it from the network model of the same name. createFromNetwork copies the
 * server id, type, day, link and time. matches compares a stored row with a fresh network record
 * so a caller can tell whether it changed. The type is kept as the ordinal of DocumentType and
 * turned back into the enum on read, so the enum order must stay fixed.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;

public class Document {

    /**
     * Column names for query builders; each must equal the columnName on the matching annotated
     * field.
     */
    public static final String ID_OWNER = "idOwner";
    public static final String TYPE = "type";
    @DatabaseField(columnName = "idOwner", foreign = true)
    private User mOwner;
    @DatabaseField(columnName = "fileName")
    private String mFileName;
    @DatabaseField(columnName = "time")
    private Long mTime;
    @DatabaseField(columnName = "day")
    private String mDay;
    @DatabaseField(columnName = "type")
    private Integer mType;
    @DatabaseField(columnName = "ling")
    private String mLink;
    @DatabaseField(columnName = "externalId")
    private Long mExternalId;
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    /**
     * ORMLite needs a no-argument constructor to build the rows it reads.
     */
    protected Document() {
    }

    public static Document createFromNetwork(com.syrabex.gorillatrack.model.network.Document document, User owner) {
        Document result = new Document();
        result.mExternalId = document.getId();
        // valueOf throws IllegalArgumentException when the network type string names no
        // DocumentType constant; "DVIR", for example, is stored as ordinal 1.
        result.mType = DocumentType.valueOf(document.getType()).ordinal();

        result.mDay = document.getDay();
        result.mLink = document.getLink();
        // A missing network time is stored as 0, so mTime is never null after this factory.
        if (document.getTime() != null) {
            result.mTime = document.getTime();
        } else {
            result.mTime = 0L;
        }
        result.mOwner = owner;
        return result;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public void setTime(Long mTime) {
        this.mTime = mTime;
    }

    public void setDay(String mDay) {
        this.mDay = mDay;
    }

    public void setType(Integer mType) {
        this.mType = mType;
    }

    public Long getId() {
        return mId;
    }

    public Long getExternalId() {
        return mExternalId;
    }

    public DocumentType getType() {
        // Indexes values() by the stored ordinal, so a row written with ordinal 3 reads back as
        // ADHOC.
        return DocumentType.values()[mType];
    }

    public String getLink() {
        return mLink;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getDay() {
        return mDay;
    }

    public Long getTime() {
        return mTime;
    }

    /**
     * Returns false at the first mismatch. A null link or id on the network side counts as a
     * mismatch, while a null network time is ignored, so the 0 stored by createFromNetwork still
     * matches.
     */
    public boolean matches(com.syrabex.gorillatrack.model.network.Document document) {
        if (!document.getType().equals(getType().toString())) {
            return false;
        }
        if (document.getLink() == null || !document.getLink().equals(mLink)) {
            return false;
        }
        if (document.getId() == null) {
            return false;
        }
        if (!document.getId().equals(mExternalId)) {
            return false;
        }
        if (!document.getDay().equals(mDay)) {
            return false;
        }
        if (document.getTime() != null && !document.getTime().equals(mTime)) {
            return false;
        }
        return true;
    }
}
