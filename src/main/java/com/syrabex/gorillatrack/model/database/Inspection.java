/*
 * Maps the inspection table: one vehicle inspection for a driver and vehicle at a day and time,
 * with eagerly loaded child parameters, vehicle conditions and files that point back at it. An
 * inspection counts as signed once it holds an external id, set by the constructor that takes one
 * or later by singAndSend. createFromNetwork builds an unsigned copy from a server record.
 * getAllFilesList gathers every file name attached directly or through a condition. Ordering,
 * equality and hashing use only day and time, so two inspections at the same moment are equal
 * whatever their type, driver or vehicle.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;
import java.util.Set;

@DatabaseTable(tableName = "inspection")
public class Inspection implements Comparable<Inspection>{

    /**
     * Column names for query builders; FIELD_ID_OWNER names the idDriver column.
     */
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_EXTRENAL_ID = "externalId";
    public static final String FIELD_DAY = "day";
    public static final String FIELD_ID_OWNER = "idDriver";
    public static final String FIELD_DVIR_TYPE = "dvirType";
    public static final String FIELD_TIME = "time";

    @DatabaseField(columnName = "idDriver", foreign = true)
    private User mDriver;
    @DatabaseField(columnName = "idVehicle", foreign = true)
    private Vehicle mVehicle;
    @DatabaseField(columnName = "type")
    private Integer mType;
    @DatabaseField(columnName = "externalId")
    private String mExternalId;
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;
    @DatabaseField(columnName = "day")
    private String mDay;
    @DatabaseField(columnName = "time")
    private Long mTime;
    @DatabaseField(columnName = "dvirType")
    private String mDvirType;
    /**
     * ORMLite fills eager foreign collections when the inspection row is read, from child rows
     * whose foreign column holds this id.
     */
    @ForeignCollectionField(eager = true)
    ForeignCollection<InspectionParameter> mParameters;
    /**
     * maxEagerLevel 3 lets eager collections nested inside each condition load as well, up to
     * three levels deep.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 3)
    ForeignCollection<InspectionVehicleCondition> mConditions;
    @ForeignCollectionField(eager = true)
    ForeignCollection<InspectionFile> mFiles;

    private Inspection(){
    }

    /**
     * Leaves mExternalId null, so the inspection starts unsigned; mDvirType is also left unset.
     */
    public Inspection(InspectionType type, String day, Long time, User driver, Vehicle vehicle){
        mType = type.ordinal();
        mDay = day;
        mTime = time;
        mDriver = driver;
        mVehicle = vehicle;
    }

    public Inspection(InspectionType type, String day, Long time, User driver, Vehicle vehicle, String externalId){
        mType = type.ordinal();
        mDay = day;
        mTime = time;
        mDriver = driver;
        mVehicle = vehicle;
        mExternalId = externalId;
    }

    /**
     * Signed means an external id is present; after creation only singAndSend sets it.
     */
    public boolean isSigned(){
        return mExternalId != null;
    }

    public Long getId(){
        return mId;
    }

    public String getExternalId(){
        return mExternalId;
    }

    public InspectionType getType(){
        // Maps the stored ordinal back to the enum: 0 is DVIR, 1 DOT, 2 ADHOC.
        return InspectionType.values()[mType];
    }

    public String getDay(){
        return mDay;
    }

    public Long getTime(){
        return mTime;
    }

    public User getDriver(){
        return mDriver;
    }

    public Vehicle getVehicle(){
        return mVehicle;
    }

    public ForeignCollection<InspectionParameter> getParameters(){
        return mParameters;
    }

    public ForeignCollection<InspectionVehicleCondition> getConditions(){
        return mConditions;
    }

    public ForeignCollection<InspectionFile> getFiles() {
        return mFiles;
    }

    public void singAndSend(String externalId){
        mExternalId = externalId;
    }

    /**
     * fromString throws RuntimeException for an unknown type string, so one bad record aborts the
     * conversion. The external id is not copied, so the result reports isSigned false, and no
     * child parameters, conditions or files are built here.
     */
    public static Inspection createFromNetwork(com.syrabex.gorillatrack.model.network.Inspection networkInspection,
                                               Vehicle vehicle, User driver){
        Inspection inspection = new Inspection();
        inspection.mType = InspectionType.fromString(networkInspection.getType()).ordinal();
        inspection.mDay = networkInspection.getDay();
        inspection.mTime = networkInspection.getTime();
        inspection.mDriver = driver;
        inspection.mVehicle = vehicle;
        inspection.mDvirType = networkInspection.getDvirType();
        return inspection;
    }

    /**
     * Returns a set, so a file name found both on the inspection and on one of its conditions
     * appears once; null collections are skipped.
     */
    public static Set<String> getAllFilesList(Inspection inspection){
        Set<String> files = new HashSet<>();
        if (inspection.getFiles() != null){
            for (InspectionFile file : inspection.getFiles()){
                files.add(file.getFilename());
            }
        }

        if (inspection.getConditions() != null){
            for (InspectionVehicleCondition condition : inspection.getConditions()){
                if (condition.getFiles() != null){
                    for (InspectionFile file : condition.getFiles()){
                        files.add(file.getFilename());
                    }
                }
            }
        }

        return files;
    }

    @Override
    public int compareTo(Inspection o) {
        // Sorts by day first, then by time: with equal days, time 1000 comes before 2000. Days
        // compare as text, so they sort by date only if their format sorts that way.
        if (this.mDay.compareTo(o.mDay) != 0) {
            return this.mDay.compareTo(o.mDay);
        }
        return this.mTime.compareTo(o.mTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Inspection that = (Inspection) o;
        // Equality ignores id, type, driver and vehicle, so two inspections with the same day and
        // time are equal and collapse into one entry in a HashSet.
        if (!getDay().equals(that.getDay())) return false;
        if (!getTime().equals(that.getTime())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Sums the day and time hashes, which stays consistent with equals because both use the
        // same two fields.
        return getDay().hashCode() + getTime().hashCode();
    }

    public void setDvirType(String mDvirType) {
        this.mDvirType = mDvirType;
    }

    public String getDvirType() {
        return mDvirType;
    }

    @Override
    public String toString() {
        // Also prints the eager collections, so the text can list every child row.
        return "Inspection{" +
                "mId=" + mId +
                ", mExternalId='" + mExternalId + '\'' +
                ", mType=" + mType +
                ", mDay='" + mDay + '\'' +
                ", mTime=" + mTime +
                ", mDriver=" + mDriver +
                ", mVehicle=" + mVehicle +
                ", mParameters=" + mParameters +
                ", mConditions=" + mConditions +
                ", mFiles=" + mFiles +
                ", mDvirType='" + mDvirType + '\'' +
                '}';
    }
}
