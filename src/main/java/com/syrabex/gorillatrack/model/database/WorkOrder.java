/*
 * Maps a work order to the ORMLite table workOrder, holding dates, costs, repair text, the
 * reporter, the mechanic, inspection, trailer, vehicle and part rows. Service type and state are
 * kept as Integer ordinals of WorkOrderServiceType and WorkOrderState, and the getters turn them
 * back into constants, returning null for any value outside the enum. Receipt image links live in
 * one comma-joined column, which getRecipeImage splits and setRecipeImage, addReceipImage and
 * removeReceipImage rebuild. createFromNetwork builds a row from a network work order plus related
 * entities the caller has already resolved, copying the scalar fields and converting the text type
 * and state into ordinals.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * ORMLite reads and writes rows through the annotated fields, so changing a columnName changes the
 * table layout this class expects.
 */
@DatabaseTable(tableName = "workOrder")
public class WorkOrder {
    /**
     * Prints raw stored values, so state and service type appear as integer ordinals rather than
     * names, and the related objects appear through their own toString.
     */
    @Override
    public String toString() {
        return "WorkOrder{" +
                "mId=" + mId +
                ", mCreateDate='" + mCreateDate + '\'' +
                ", mEndDate='" + mEndDate + '\'' +
                ", mBeginDate='" + mBeginDate + '\'' +
                ", mServiceType=" + mServiceType +
                ", mState=" + mState +
                ", mMechanic=" + mMechanic +
                ", mDescription='" + mDescription + '\'' +
                ", mCost=" + mCost +
                ", mNote='" + mNote + '\'' +
                ", mInspection=" + mInspection +
                ", mInspectionPdf='" + mInspectionPdf + '\'' +
                ", mRecipeImage='" + mRecipeImage + '\'' +
                ", mReporterName='" + mReporterName + '\'' +
                ", mResend=" + mResend +
                ", mParts=" + mParts +
                ", mLabourCost=" + mLabourCost +
                ", mPartsCost=" + mPartsCost +
                ", mConcern='" + mConcern + '\'' +
                ", mCause='" + mCause + '\'' +
                ", mCorrection='" + mCorrection + '\'' +
                ", mMileage='" + mMileage + '\'' +
                ", mUnitType='" + mUnitType + '\'' +
                ", mTrailerId=" + mTrailerId +
                ", mTrailer=" + mTrailer +
                ", mVehicleId=" + mVehicleId +
                ", mVehicle=" + mVehicle +
                ", mInspectionPdfLink='" + mInspectionPdfLink + '\'' +
                '}';
    }
    /**
     * Column names as constants; most are also the columnName of an annotation below, so editing
     * one renames that column for the mapping and for any code using the constant.
     */
    public static final String FIELD_PARTS_COST = "partsCost";
    public static final String FIELD_LABOUR_COST = "labourCost";
    public static final String FIELD_RESEND = "resend";
    public static final String FIELD_NAME_REPORTER = "reporterName";
    public static final String FIELD_ID_MECHANIC = "idMechanic";
    public static final String FIELD_TRAILER_ID = "trailerId";
    public static final String FIELD_TRAILER = "trailer";
    public static final String FIELD_VEHICLE_ID = "vehicleId";
    public static final String FIELD_VEHICLE = "vehicle";
    public static final String FIELD_NAME_CONCERN = "concern";
    public static final String FIELD_NAME_CAUSE = "cause";
    public static final String FIELD_NAME_CORRECTION = "correction";
    public static final String FIELD_MILEAGE = "mileage";
    public static final String FIELD_UNIT_TYPE = "unitType";
    public static final String FIELD_INSPECTION_PDF_LINK = "inspectionPdfLink";
    public static final String FIELD_NAME_STATE = "state";

    /**
     * Primary key marked id = true, so ORMLite does not generate it; it comes from the network id
     * in createFromNetwork or from setId.
     */
    @DatabaseField(columnName = "id", id = true)
    private Long mId;
    /**
     * Dates are kept as the strings received, with no parsing or format check in this class.
     */
    @DatabaseField(columnName = "createDate")
    private String mCreateDate;
    @DatabaseField(columnName = "endDate")
    private String mEndDate;
    @DatabaseField(columnName = "beginDate")
    private String mBeginDate;
    /**
     * Holds the WorkOrderServiceType ordinal, e.g. MAINTENANCE is stored as 2, so reordering the
     * enum constants changes the meaning of rows already saved.
     */
    @DatabaseField(columnName = "type")
    private Integer mServiceType;
    /**
     * Holds the WorkOrderState ordinal, e.g. COMPLETED is stored as 4; the same ordering rule as
     * the service type applies.
     */
    @DatabaseField(columnName = "state")
    private Integer mState;
    /**
     * Foreign field without foreignAutoRefresh, so after a query ORMLite fills only the User's id
     * and the rest needs a separate refresh.
     */
    @DatabaseField(columnName = "idMechanic", foreign = true)
    private User mMechanic;
    @DatabaseField(columnName = "description")
    private String mDescription;
    @DatabaseField(columnName = "cost")
    private Double mCost;
    @DatabaseField(columnName = "note")
    private String mNote;
    /**
     * Auto-refreshed foreign field: loading a work order also queries its Inspection, following
     * further auto-refreshed relations up to three levels deep.
     */
    @DatabaseField(columnName = "idInspection", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Inspection mInspection;
    @DatabaseField(columnName = "inspectionPdf")
    private String mInspectionPdf;
    // comma-separated list of receipt image links
    @DatabaseField(columnName = "recipeImage")
    private String mRecipeImage;
    @DatabaseField(columnName = FIELD_NAME_REPORTER)
    private String mReporterName;
    /**
     * Set to false for every order built by createFromNetwork; otherwise changed only through
     * setResend.
     */
    @DatabaseField(columnName = FIELD_RESEND)
    private Boolean mResend;
    /**
     * Eager foreign collection: when a WorkOrder is read, ORMLite also loads every PartDetails row
     * whose foreign field points to this order.
     */
    @ForeignCollectionField(eager = true)
    ForeignCollection<PartDetails> mParts;
    /**
     * Labour and parts costs are stored as given; nothing here computes them from the parts or
     * from mCost.
     */
    @DatabaseField(columnName = FIELD_LABOUR_COST)
    private Double mLabourCost;
    @DatabaseField(columnName = FIELD_PARTS_COST)
    private Double mPartsCost;
    @DatabaseField(columnName = FIELD_NAME_CONCERN)
    private String mConcern;
    @DatabaseField(columnName = FIELD_NAME_CAUSE)
    private String mCause;
    @DatabaseField(columnName = FIELD_NAME_CORRECTION)
    private String mCorrection;
    @DatabaseField(columnName = FIELD_MILEAGE)
    private String mMileage;
    @DatabaseField(columnName = FIELD_UNIT_TYPE)
    private String mUnitType;
    /**
     * The trailer id column is written independently of the trailer foreign column, both in
     * createFromNetwork and through separate setters.
     */
    @DatabaseField(columnName = FIELD_TRAILER_ID)
    private Long mTrailerId;
    /**
     * Auto-refreshed like the inspection, so reading an order also loads its Trailer.
     */
    @DatabaseField(columnName = FIELD_TRAILER, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Trailer mTrailer;

    /**
     * Vehicle id and vehicle foreign column follow the same pattern as the trailer pair above.
     */
    @DatabaseField(columnName = FIELD_VEHICLE_ID)
    private Long mVehicleId;
    @DatabaseField(columnName = FIELD_VEHICLE, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private Vehicle mVehicle;
    @DatabaseField(columnName = FIELD_INSPECTION_PDF_LINK)
    private String mInspectionPdfLink;

    /**
     * Instances outside this class come from createFromNetwork or from ORMLite, which builds
     * loaded rows through this no-argument constructor.
     */
    private WorkOrder() {

    }

    /**
     * Sets the primary key ORMLite uses to find this row on update or delete.
     */
    public void setId(Long id) {
        mId = id;
    }

    public void setCreateDate(String createDate) {
        mCreateDate = createDate;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setCost(Double cost) {
        mCost = cost;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public void setBeginDate(String beginDate) {
        mBeginDate = beginDate;
    }

    /**
     * Takes a raw ordinal with no range check; getServiceType later returns null for any value
     * outside 0 to 2.
     */
    public void setServiceType(Integer serviceType) {
        mServiceType = serviceType;
    }

    /**
     * Stores the ordinal, e.g. AWAITING_PARTS becomes 3; a null state throws NullPointerException
     * on ordinal().
     */
    public void setState(WorkOrderState state) {
        mState = state.ordinal();
    }

    public void setMechanic(User mechanic) {
        mMechanic = mechanic;
    }

    public void setInspection(Inspection inspection) {
        mInspection = inspection;
    }

    public Long getId() {
        return mId;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public String getBeginDate() {
        return mBeginDate;
    }

    /**
     * Maps the stored ordinal back to a constant; null, negative or too large values give null,
     * e.g. a stored 3 with three constants returns null, so callers must handle null.
     */
    public WorkOrderServiceType getServiceType() {
        if (mServiceType != null && mServiceType >= 0 && mServiceType < WorkOrderServiceType.values().length) {
            return WorkOrderServiceType.values()[mServiceType];
        }
        return null;
    }

    /**
     * Same mapping as getServiceType; valid ordinals are 0 to 6, so 6 gives CLOSED and 7 gives
     * null.
     */
    public WorkOrderState getState() {
        if (mState != null && mState >= 0 && mState < WorkOrderState.values().length) {
            return WorkOrderState.values()[mState];
        }
        return null;
    }

    /**
     * For an order read from the database, this User carries only its id unless it has been
     * refreshed.
     */
    public User getMechanic() {
        return mMechanic;
    }

    public Inspection getInspection() {
        return mInspection;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public Double getCost() {
        return mCost;
    }

    public String getNote() {
        return mNote;
    }

    public String getReporterName() {
        return mReporterName;
    }

    public void setReporterName(String reporterName) {
        mReporterName = reporterName;
    }

    /**
     * Builds an unsaved row from the network model; the mechanic, inspection, trailer and vehicle
     * are stored exactly as passed, and nothing is written to the database here.
     */
    public static WorkOrder createFromNetwork(com.syrabex.gorillatrack.model.network.WorkOrder workOrder, User mechanic, Inspection inspection, Trailer trailer, Vehicle vehicle) {
        WorkOrder obj = new WorkOrder();
        obj.mId = workOrder.getId();
        obj.mEndDate = workOrder.getEndDate();
        obj.mBeginDate = workOrder.getBeginDate();
        obj.mCreateDate = workOrder.getCreateDate();

        // Text becomes an ordinal, e.g. "safety_repair" matches SAFETY_REPAIR ignoring case and
        // stores 1; unknown or null text makes fromString throw RuntimeException, so the whole
        // conversion fails.
        obj.mServiceType = WorkOrderServiceType.fromString(workOrder.getServiceType()).ordinal();
        obj.mState = WorkOrderState.fromString(workOrder.getState()).ordinal();

        obj.mMechanic = mechanic;
        obj.mInspection = inspection;
        obj.mCost = workOrder.getCost();
        obj.mReporterName = workOrder.getReporterName();
        // Orders built from the network always start with resend false.
        obj.mResend = false;
        // Joins each file's download link into the comma list, e.g. links x and y become "x,y";
        // with no files the column stays null, which getRecipeImage treats as an empty list.
        if (workOrder.getmFiles()!=null&&workOrder.getmFiles().length!=0) {
            ArrayList<String> recipeImages = new ArrayList<>();
            for (int i = 0; i < workOrder.getmFiles().length; i++) {
                recipeImages.add(workOrder.getmFiles()[i].mDownloadLink);
            }
            obj.setRecipeImage(recipeImages);
        }
        if (workOrder.getParts() != null && workOrder.getParts().length > 0) {
            for (com.syrabex.gorillatrack.model.network.PartDetails details : workOrder.getParts()) {
                obj.mParts = new ForeignCollection<PartDetails>() {
                    @Override
                    public CloseableIterator<PartDetails> iterator() {
                        return null;
                    }

                    @Override
                    public CloseableIterator<PartDetails> closeableIterator() {
                        return null;
                    }

                    @Override
                    public void closeLastIterator() throws SQLException {

                    }

                    @Override
                    public boolean isEager() {
                        return false;
                    }

                    @Override
                    public int refreshAll() throws SQLException {
                        return 0;
                    }

                    @Override
                    public CloseableWrappedIterable<PartDetails> getWrappedIterable() {
                        return null;
                    }

                    @Override
                    public CloseableIterator<PartDetails> iteratorThrow() throws SQLException {
                        return null;
                    }

                    @Override
                    public boolean add(PartDetails partDetails) {
                        return false;
                    }

                    @Override
                    public void clear() {

                    }

                    @Override
                    public int refreshCollection() throws SQLException {
                        return 0;
                    }

                    @Override
                    public int refresh(PartDetails data) throws SQLException {
                        return 0;
                    }

                    @Override
                    public int update(PartDetails data) throws SQLException {
                        return 0;
                    }

                    @Override
                    public int updateAll() throws SQLException {
                        return 0;
                    }

                    @Override
                    public boolean contains(Object o) {
                        return false;
                    }

                    @Override
                    public boolean containsAll(Collection<?> collection) {
                        return false;
                    }

                    @Override
                    public boolean isEmpty() {
                        return false;
                    }

                    @Override
                    public boolean remove(Object o) {
                        return false;
                    }

                    @Override
                    public int size() {
                        return 0;
                    }

                    @Override
                    public Object[] toArray() {
                        return new Object[0];
                    }

                    @Override
                    public <T> T[] toArray(T[] ts) {
                        return null;
                    }

                    @Override
                    public boolean addAll(Collection<? extends PartDetails> collection) {
                        return false;
                    }

                    @Override
                    public boolean removeAll(Collection<?> collection) {
                        return false;
                    }

                    @Override
                    public boolean retainAll(Collection<?> collection) {
                        return false;
                    }
                };
                obj.mParts.add(new PartDetails(details.getId(), details.getPartName(), details.getPartQuantity(), details.getPartPrice(), obj));
            }
        }
        // Cost, labour and parts totals are copied from the network, not recomputed from the part
        // entries.
        obj.mLabourCost = workOrder.getLabourCost();
        obj.mPartsCost = workOrder.getPartsCost();

        obj.mNote = workOrder.getNote();
        obj.mConcern = workOrder.getConcern();
        obj.mCause=workOrder.getCause();
        obj.mCorrection=workOrder.getCorrection();
        obj.mMileage = workOrder.getMileage();
        obj.mUnitType = workOrder.getUnitType();
        // The trailer id from the network and the passed Trailer are stored side by side without
        // being compared; the vehicle id and Vehicle are handled the same way.
        obj.mTrailerId = workOrder.getTrailerId();
        obj.mTrailer = trailer;
        obj.mVehicleId = workOrder.getIdVehicle();
        obj.mVehicle = vehicle;

        return obj;
    }

    /**
     * Splits the stored string on commas, e.g. "a,b" gives [a, b]; null or empty gives an empty
     * list. Each call returns a new list, so changing it leaves the column untouched, and links
     * must not contain commas.
     */
    public ArrayList<String> getRecipeImage() {
        if (mRecipeImage == null || mRecipeImage.equals("")) return new ArrayList<>();
        else {
            String[] array = mRecipeImage.split(",");
            return new ArrayList<>(Arrays.asList(array));
        }
    }

    /**
     * Joins entries with commas and no trailing separator, e.g. [a, b] gives "a,b"; null or empty
     * input stores "" rather than null.
     */
    public void setRecipeImage(ArrayList<String> strings) {
        if (strings == null || strings.isEmpty()) mRecipeImage = "";
        else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                if (i == 0) builder.append(strings.get(i));
                else {
                    builder.append(",");
                    builder.append(strings.get(i));
                }
            }
            mRecipeImage=builder.toString();
        }
    }

    /**
     * A uri is appended only if the stored list does not already contain it. The first uri is
     * stored without a leading comma.
     */
    public void addReceipImage(String uri){
        // The duplicate check compares whole entries from getRecipeImage, so with "ab" stored,
        // adding "a" still appends and gives "ab,a".
        if(mRecipeImage==null||mRecipeImage.equals("")) mRecipeImage=uri;
        else if(!getRecipeImage().contains(uri)) mRecipeImage=mRecipeImage+","+uri;
    }

    /**
     * Removes the first entry equal to uri and rejoins the rest, e.g. "a,b,c" without b becomes
     * "a,c"; removing the only entry leaves "". An absent uri or empty column leaves the value
     * unchanged.
     */
    public void removeReceipImage(String uri){
        if(mRecipeImage!=null&&!mRecipeImage.equals("")){
            String[] array = mRecipeImage.split(",");
            ArrayList<String> strings = new ArrayList<>(Arrays.asList(array));
            if(strings.contains(uri)){
                strings.remove(uri);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i <strings.size() ; i++) {
                    if (i==0) builder.append(strings.get(i));
                    else {
                        builder.append(",");
                        builder.append(strings.get(i));
                    }
                }
                mRecipeImage=builder.toString();
            }


        }
    }

    public String getInspectionPdf() {
        return mInspectionPdf;
    }

    public void setInspectionPdf(String inspectionPdf) {
        mInspectionPdf = inspectionPdf;
    }

    /**
     * Only this setter and createFromNetwork change the resend flag.
     */
    public void setResend(Boolean resend) {
        mResend = resend;
    }

    public Boolean getResend() {
        return mResend;
    }

    /**
     * Null until ORMLite loads the order or createFromNetwork or setParts assigns a collection.
     */
    public ForeignCollection<PartDetails> getParts() {
        return mParts;
    }

    /**
     * A null list returns early and leaves the current parts untouched.
     */
    public void setParts(ArrayList<PartDetails> parts) {
        if(parts==null) return;
        // Clearing first makes the call replace the parts rather than append; on a collection
        // loaded by ORMLite, clear and add act on the PartDetails table as well as in memory.
        if(mParts!=null) mParts.clear();
        else mParts = new ForeignCollection<PartDetails>() {
            @Override
            public CloseableIterator<PartDetails> iterator() {
                return null;
            }

            @Override
            public CloseableIterator<PartDetails> closeableIterator() {
                return null;
            }

            @Override
            public void closeLastIterator() throws SQLException {

            }

            @Override
            public boolean isEager() {
                return false;
            }

            @Override
            public int refreshAll() throws SQLException {
                return 0;
            }

            @Override
            public CloseableWrappedIterable<PartDetails> getWrappedIterable() {
                return null;
            }

            @Override
            public CloseableIterator<PartDetails> iteratorThrow() throws SQLException {
                return null;
            }

            @Override
            public boolean add(PartDetails partDetails) {
                return false;
            }

            @Override
            public void clear() {

            }

            @Override
            public int refreshCollection() throws SQLException {
                return 0;
            }

            @Override
            public int refresh(PartDetails data) throws SQLException {
                return 0;
            }

            @Override
            public int update(PartDetails data) throws SQLException {
                return 0;
            }

            @Override
            public int updateAll() throws SQLException {
                return 0;
            }

            @Override
            public boolean contains(Object o) {
                return false;
            }

            @Override
            public boolean containsAll(Collection<?> collection) {
                return false;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public boolean remove(Object o) {
                return false;
            }

            @Override
            public int size() {
                return 0;
            }

            @Override
            public Object[] toArray() {
                return new Object[0];
            }

            @Override
            public <T> T[] toArray(T[] ts) {
                return null;
            }

            @Override
            public boolean addAll(Collection<? extends PartDetails> collection) {
                return false;
            }

            @Override
            public boolean removeAll(Collection<?> collection) {
                return false;
            }

            @Override
            public boolean retainAll(Collection<?> collection) {
                return false;
            }
        };
        for (PartDetails d: parts
             ) {
            // Each part is copied from the source's id, name, quantity and price, with this order
            // passed as its owner.
            mParts.add(new PartDetails(d.getPartId(),d.getPartName(),d.getPartQuantity(),d.getPartPrice(),this));
        }
    }

    public Double getLabourCost() {
        return mLabourCost;
    }

    /**
     * Stored as given; changing the parts does not update this value.
     */
    public void setLabourCost(Double labourCost) {
        mLabourCost = labourCost;
    }

    public Double getPartsCost() {
        return mPartsCost;
    }

    public void setPartsCost(Double partsCost) {
        mPartsCost = partsCost;
    }

    public String getConcern() {
        return mConcern;
    }

    public void setConcern(String concern) {
        mConcern = concern;
    }

    public String getCause() {
        return mCause;
    }

    public void setCause(String cause) {
        mCause = cause;
    }

    public String getCorrection() {
        return mCorrection;
    }

    public void setCorrection(String correction) {
        mCorrection = correction;
    }

    /**
     * Mileage is kept as text, with no numeric check.
     */
    public String getMileage() {
        return mMileage;
    }

    public void setMileage(String mileage) {
        mMileage = mileage;
    }

    public String getUnitType() {
        return mUnitType;
    }

    public void setUnitType(String unitType) {
        mUnitType = unitType;
    }

    public Long getTrailerId() {
        return mTrailerId;
    }

    /**
     * Changing the id does not update mTrailer; set both to keep them consistent.
     */
    public void setTrailerId(Long trailerId) {
        mTrailerId = trailerId;
    }

    public Trailer getTrailer() {
        return mTrailer;
    }

    public void setTrailer(Trailer trailer) {
        mTrailer = trailer;
    }

    public Long getVehicleId() {
        return mVehicleId;
    }

    /**
     * Changing the id does not update mVehicle; set both to keep them consistent.
     */
    public void setVehicleId(Long vehicleId) {
        mVehicleId = vehicleId;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        mVehicle = vehicle;
    }


    public String getInspectionPdfLink() {
        return mInspectionPdfLink;
    }

    /**
     * Stored in its own column, separate from mInspectionPdf; each value has its own setter.
     */
    public void setInspectionPdfLink(String inspectionPdfLink) {
        mInspectionPdfLink = inspectionPdfLink;
    }

}
