/*
 * Holds a work order in the form sent and received as JSON, with Gson mapping each field to the
 * key named in its SerializedName annotation. Instances come from Gson, from createDummy, which
 * sets only the id, or from createFromDatabase, which copies a database-model work order field by
 * field. The getters and setters read and write fields directly, with no checks. Files and
 * idVehicle have no setter and are filled only by Gson or createFromDatabase, while vehicle and
 * inspection are filled only by Gson.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class WorkOrder {


    @SerializedName("id")
    private Long mId;
    @SerializedName("cause")
    private String mCause;
    @SerializedName("correction")
    private String mCorrection;
    @SerializedName("concern")
    private String mConcern;
    @SerializedName("mileage")
    private String mMileage;
    @SerializedName("unitType")
    private String mUnitType;
    @SerializedName("trailerId")
    private Long mTrailerId;
    @SerializedName("trailer")
    private Trailer mTrailer;
    @SerializedName("files")
    private WorkOrderImageInfo[] mFiles;
    @SerializedName("idVehicle")
    private Long mIdVehicle;

    @SerializedName("description")
    private String mDescription;
    @SerializedName("createDate")
    private String mCreateDate;
    @SerializedName("scheduledDate")
    private String mScheduledDate;
    @SerializedName("beginDate")
    private String mBeginDate;
    @SerializedName("endDate")
    private String mEndDate;
    @SerializedName("dueDate")
    private String mDueDate;
    @SerializedName("state")
    private String mState;
    /**
     * The JSON key "type" lands here, so the service type travels under "type" and not
     * "serviceType".
     */
    @SerializedName("type")
    private String mServiceType;
    @SerializedName("reporterName")
    private String reporterName;

    @SerializedName("cost")
    private Double mCost;
    @SerializedName("note")
    private String mNote;
    @SerializedName("vehicle")
    private Vehicle vehicle;

    /**
     * Package-private, unlike the other fields, so classes in this package can read or replace the
     * parts array directly, without going through getParts or setParts.
     */
    @SerializedName("parts")
    PartDetails[] mParts;

    @SerializedName("labourCost")
    private Double mLabourCost;

    @SerializedName("partCost")
    private Double mPartsCost;

    @SerializedName("inspection")
    private Inspection mInspection;

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setId(Long id) {
        mId = id;
    }

    public void setDueDate(String dueDate) {
        mDueDate = dueDate;
    }

    /**
     * Completion date and scheduled date share mScheduledDate, so this setter and
     * getCompletionDate send and receive the value under the JSON key "scheduledDate".
     */
    public void setCompletionDate(String completionDate) {
        mScheduledDate = completionDate;
    }

    public void setServiceType(String serviceType) {
        mServiceType = serviceType;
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

    public void setState(String state) {
        mState = state;
    }

    public Long getId() {
        return mId;
    }

    public String getDueDate() {
        return mDueDate;
    }

    public String getCompletionDate() {
        return mScheduledDate;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public String getState() {
        return mState;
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

    /**
     * Builds an order that carries only an id and leaves every other field null. With Gson's
     * default settings, null fields are left out when the order is serialized, so the JSON holds
     * just "id".
     */
    public static WorkOrder createDummy(Long id) {
        WorkOrder order = new WorkOrder();
        order.mId = id;
        return order;
    }

    public String getBeginDate() {
        return mBeginDate;
    }

    public void setBeginDate(String beginDate) {
        mBeginDate = beginDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public String getReporterName() {
        return reporterName;
    }

    public void setReporterName(String reporterName) {
        this.reporterName = reporterName;
    }

    /**
     * Converts a database-model work order into this network form. Fields this method never sets
     * stay null: description, create, scheduled and due dates, service type, vehicle and
     * inspection.
     */
    public static WorkOrder createFromDatabase(com.syrabex.gorillatrack.model.database.WorkOrder order) {
        WorkOrder workOrder = new WorkOrder();
        workOrder.mId = order.getId();
        workOrder.mBeginDate = order.getBeginDate();
        workOrder.mEndDate = order.getEndDate();
        workOrder.mCost = order.getCost();
        // The state enum is sent by its constant name. A null state leaves mState null instead of
        // calling name() on null.
        if (order.getState() != null) {
            workOrder.mState = order.getState().name();
        }

        // Each recipe image name becomes a WorkOrderImageInfo tagged IMAGE and Recipe, in list
        // order. For example, two names give a two-element array. A null or empty list gives a
        // zero-length array, so mFiles is never null after this method.
        if (order.getRecipeImage() != null && !order.getRecipeImage().isEmpty()) {
            workOrder.mFiles = new WorkOrderImageInfo[order.getRecipeImage().size()];
            for (int i = 0; i < order.getRecipeImage().size(); i++) {
                workOrder.mFiles[i] = new WorkOrderImageInfo(order.getRecipeImage().get(i));
            }
        } else {
            workOrder.mFiles = new WorkOrderImageInfo[0];
        }

        workOrder.reporterName = order.getReporterName();

        // Parts differ from files here: when the database list is null or empty, mParts stays null
        // and is not set to an empty array. The separate index i follows the for-each iteration
        // order, so each converted part takes the same position it had in the list.
        if (order.getParts() != null && order.getParts().size() > 0) {
            workOrder.mParts = new PartDetails[order.getParts().size()];
            int i = 0;
            for (com.syrabex.gorillatrack.model.database.PartDetails part : order.getParts()) {
                PartDetails p = new PartDetails(part.getPartId(), part.getPartName(), part.getPartQuantity(), part.getPartPrice());
                workOrder.mParts[i] = p;
                i++;
            }
        }
        workOrder.mLabourCost = order.getLabourCost();
        workOrder.mPartsCost = order.getPartsCost();
        workOrder.mNote = order.getNote();
        workOrder.mConcern = order.getConcern();
        workOrder.mCause = order.getCause();
        workOrder.mCorrection = order.getCorrection();
        workOrder.mMileage = order.getMileage();
        workOrder.mUnitType = order.getUnitType();
        // The trailer is copied only when a trailer id is present. A trailer object without an id
        // is dropped, and Trailer.createFromDB converts the database trailer when there is one.
        if (order.getTrailerId() != null) {
            workOrder.mTrailerId = order.getTrailerId();
            if (order.getTrailer() != null) {
                workOrder.mTrailer = Trailer.createFromDB(order.getTrailer());
            }
        }
        workOrder.mIdVehicle = order.getVehicleId();
        return workOrder;
    }

    /**
     * Returns the array held by this order, so changes a caller makes to its elements also change
     * this order.
     */
    public WorkOrderImageInfo[] getmFiles() {
        return mFiles;
    }

    public Long getIdVehicle() {
        return mIdVehicle;
    }

    public PartDetails[] getParts() {
        return mParts;
    }

    public void setParts(PartDetails[] mParts) {
        this.mParts = mParts;
    }

    public Double getLabourCost() {
        return mLabourCost;
    }

    public void setLabourCost(Double mLabourCost) {
        this.mLabourCost = mLabourCost;
    }

    public Double getPartsCost() {
        return mPartsCost;
    }

    public void setPartsCost(Double mPartsCost) {
        this.mPartsCost = mPartsCost;
    }

    public String getConcern() {
        return mConcern;
    }

    public void setConcern(String mConcern) {
        this.mConcern = mConcern;
    }

    public String getCause() {
        return mCause;
    }

    public void setCause(String mCause) {
        this.mCause = mCause;
    }

    public String getCorrection() {
        return mCorrection;
    }

    public void setCorrection(String mCorrection) {
        this.mCorrection = mCorrection;
    }

    public String getMileage() {
        return mMileage;
    }

    public void setMileage(String mMileage) {
        this.mMileage = mMileage;
    }

    public String getUnitType() {
        return mUnitType;
    }

    public void setUnitType(String mUnitType) {
        this.mUnitType = mUnitType;
    }

    public Long getTrailerId() {
        return mTrailerId;
    }

    public void setTrailerId(Long mTrailerId) {
        this.mTrailerId = mTrailerId;
    }

    public Trailer getTrailer() {
        return mTrailer;
    }

    public void setmTrailer(Trailer mTrailer) {
        this.mTrailer = mTrailer;
    }
}
