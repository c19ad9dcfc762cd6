/*
 * Maps the eldDocument table: a document file with its day, time, time zone, location, category
 * and customer details, tied to a User owner. A row is made either with the public constructor,
 * which starts it unsent with no external id, or from a server record through fromNetwork, which
 * carries the server id. markSend flips the row to sent and stores the external id it is given.
 * Categories are saved as DocumentCategory ordinals, so that enum's order must not change.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrabex.gorillatrack.model.network.DocumentCategory;
import com.syrabex.gorillatrack.model.network.EldDocumentWithComplexType;

@DatabaseTable(tableName = "eldDocument")
public class EldDocument {

    /**
     * Column names for query builders; each must equal a columnName on the fields below.
     */
    public static final String SEND = "send";
    public static final String TIME = "time";
    public static final String EXTERNAL_ID = "externalId";
    public static final String CATEGORY = "category";
    public static final String DAY = "day";
    public static final String ID_OWNER = "idOwner";
    public static final String CUSTOMER_NAME = "customerName";
    public static final String CUSTOMER_JOB = "customerJob";

    @DatabaseField(columnName = "send")
    private Boolean mSend;
    @DatabaseField(columnName = "externalId")
    private String mExternalId;
    @DatabaseField(columnName = "category")
    private Integer mCategory;
    @DatabaseField(columnName = "fileName")
    private String mFileName;
    @DatabaseField(columnName = "day")
    private String mDay;
    @DatabaseField(columnName = "time")
    private Long mTime;
    @DatabaseField(columnName = "location")
    private String mLocation;
    @DatabaseField(columnName = "idOwner", foreign = true)
    private User mOwner;
    @DatabaseField(columnName = "customerName")
    private String mCustomerName;
    @DatabaseField(columnName = "customerJob")
    private String mCustomerJob;
    @DatabaseField(columnName = "timeZone")
    private String mTimeZone;
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    /**
     * Package-private no-argument constructor, used by ORMLite and by fromNetwork.
     */
    EldDocument(){
    }

    /**
     * Starts with mSend false and mExternalId null, and mId stays null until insert. category must
     * be non-null because its ordinal is read.
     */
    public EldDocument(DocumentCategory category, String fileName, String day, Long time, String timeZone, String location, User owner, String mCustomerName, String mCustomerJob) {
        mSend = false;
        mCategory = category.ordinal();
        mFileName = fileName;
        mDay = day;
        mTime = time;
        mTimeZone = timeZone;
        mLocation = location;
        mOwner = owner;
        this.mCustomerName = mCustomerName;
        this.mCustomerJob = mCustomerJob;
    }

    /**
     * mSend is not set here, so isSend reports false for documents built this way until markSend
     * runs. valueOf throws IllegalArgumentException if the category string names no
     * DocumentCategory constant.
     */
    public static EldDocument fromNetwork(EldDocumentWithComplexType document, User owner, String filename)
    {
        EldDocument result = new EldDocument();
        result.mExternalId = document.getId();
        result.mOwner = owner;
        result.mTime = document.getTime();
        result.mDay = document.getDay();
        result.mTimeZone = document.getTimeZone();
        result.mCategory = DocumentCategory.valueOf(document.getCategory()).ordinal();
        result.mFileName = filename;
        result.mLocation = document.getLocation();
        result.mCustomerName = document.getmCustomerName();
        result.mCustomerJob = document.getmCustomerJob();
        return result;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public DocumentCategory getCategory() {
        // Turns the stored ordinal back into the enum; a null mCategory throws
        // NullPointerException on unboxing.
        return DocumentCategory.values()[mCategory];
    }

    public String getFileName() {
        return mFileName;
    }

    public String getLocation() {
        return mLocation;
    }

    public Long getTime() {
        return mTime;
    }

    public boolean isSend() {
        // Null counts as not sent, which covers rows whose send column was never written.
        return mSend != null && mSend;
    }

    /**
     * Sets both fields together, so a sent row always carries the external id passed in.
     */
    public void markSend(String externalId) {
        mSend = true;
        mExternalId = externalId;
    }

    public Long getId() {
        return mId;
    }

    public String getDay() {
        return mDay;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public String getCustomerName() {
        return mCustomerName;
    }

    public String getCustomerJob() {
        return mCustomerJob;
    }
}
