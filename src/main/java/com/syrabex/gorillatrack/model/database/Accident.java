/*
 * ORMLite entity for one accident report tied to a driver, a day string and a time. The driver,
 * the audio recording and the police report image are single foreign rows that ORMLite reloads
 * when the accident is read, up to three levels deep. Images and witnesses are eager foreign
 * collections built from rows whose accidentId column points back to this accident. The public
 * constructor sets the resend flag to false, and the report number, officer details and
 * attachments are filled in later through setters.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "accident")
public class Accident {
    /**
     * Public column names let queries filter by driver, time, day or resend flag without repeating
     * the strings.
     */
    public static final String FIELD_NAME_ID_DRIVER = "idDriver";
    public static final String FIELD_NAME_TIME = "time";
    public static final String FIELD_NAME_DAY = "day";
    public static final String FIELD_RESEND = "resend";


    /**
     * Null until the row is first inserted, when the database generates the value.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    @DatabaseField(columnName = FIELD_NAME_ID_DRIVER, foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3)
    private User mDriver;

    /**
     * Filled by ORMLite when the accident is read, from accidentImage rows whose accidentId column
     * holds this accident's id.
     */
    @ForeignCollectionField(eager = true)
    ForeignCollection<AccidentImage> mImages;

    @DatabaseField(columnName = "audioId", foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3)
    private AccidentAudio mAudioInfo;

    /**
     * Eager loading is capped at three nested levels because each witness points back to this
     * accident, which would otherwise load its witnesses again.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 3)
    ForeignCollection<AccidentWitness> mWitnesses;

    @DatabaseField(columnName = "reportImageId", foreign = true, foreignAutoRefresh = true,
            maxForeignAutoRefreshLevel = 3)
    private AccidentImage mReportImage;

    @DatabaseField(columnName = FIELD_NAME_TIME)
    private Long mTime;

    @DatabaseField(columnName = FIELD_NAME_DAY)
    private String mDay;

    /**
     * Boxed, so a row with an empty resend column reads back as null even though the public
     * constructor stores false.
     */
    @DatabaseField(columnName = FIELD_RESEND)
    private Boolean mResend;




    @DatabaseField(columnName = "reportNumber")
    private String mReportNumber;

    @DatabaseField(columnName = "reportOfficerName")
    private String mReportOfficerName;

    @DatabaseField(columnName = "reportOfficerPhone")
    private String mReportOfficerPhone;

    @DatabaseField(columnName = "reportOfficerBadgeNumber")
    private String mReportOfficerBadgeNumber;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows; it is private so other
     * code must supply driver, day and time.
     */
    private Accident() { }

    /**
     * Day and time are stored as given; neither is checked, parsed or compared with the other
     * here.
     */
    public Accident(User driver, String day, Long time) {
        mDriver = driver;
        mDay = day;
        mTime = time;
        mResend = false;
    }
    public void setResend(Boolean resend) { this.mResend = resend; }
    public Boolean getResend() {return mResend; }

    public void setAudioInfo(AccidentAudio audioInfo) {
        mAudioInfo = audioInfo;
    }

    public void setReportImage(AccidentImage image) {
        mReportImage = image;
    }

    public void setReportNumber(String report) {
        mReportNumber = report;
    }

    public void setReportOfficerName(String name) {
        mReportOfficerName = name;
    }

    public void setReportOfficerPhone(String phone) {
        mReportOfficerPhone = phone;
    }

    public void setReportOfficerBadgeNumber(String number) {
        mReportOfficerBadgeNumber = number;
    }

    public Long getId() {
        return mId;
    }

    public User getDriver() {
        return mDriver;
    }

    public AccidentAudio getAudioInfo() {
        return mAudioInfo;
    }

    public AccidentImage getReportImage() {
        return mReportImage;
    }

    public String getDay() {
        return mDay;
    }

    public Long getTime() {
        return mTime;
    }

    public String getReportNumber() {
        return mReportNumber;
    }

    public String getReportOfficerName() {
        return mReportOfficerName;
    }

    public String getReportOfficerPhone() {
        return mReportOfficerPhone;
    }

    public String getReportOfficerBadgeNumber() {
        return mReportOfficerBadgeNumber;
    }

    /**
     * Returns ORMLite's collection itself, so adding to or removing from it writes through to the
     * accidentImage table.
     */
    public ForeignCollection<AccidentImage> getImages() {
        return mImages;
    }

    public ForeignCollection<AccidentWitness> getWitnesses() {
        return mWitnesses;
    }
}
