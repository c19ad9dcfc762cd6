/*
 * Maps the fuel table: one fuel entry with amount, odometer, cost, an image reference in
 * recipeImage and a jurisdiction code, owned by a driver User. New entries start with resend
 * false, and setResend is the only mutator. FIELD_RESEND lets queries select rows by that flag.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "fuel")
public class FuelInfo {

    public static final String FIELD_NAME_ID_DRIVER = "idDriver";
    public static final String FIELD_RESEND = "resend";
    public static final String FIELD_JURISDICTION_CODE = "jurisdictionCode";

    @DatabaseField(generatedId = true, columnName = "id")
    private Long mId;
    @DatabaseField(columnName = "fuelAmount")
    private Double mFuelAmount;
    @DatabaseField(columnName = "odometer")
    private Double mOdometer;
    @DatabaseField(columnName = "cost")
    private Double mCost;
    @DatabaseField(columnName = "recipeImage")
    private String mRecipeImage;
    @DatabaseField(columnName = "jurisdictionCode")
    private String mJurisdictionCode;
    /**
     * foreignAutoRefresh makes ORMLite load the driver row whenever a FuelInfo is read, following
     * nested foreign fields up to three levels.
     */
    @DatabaseField(columnName = FIELD_NAME_ID_DRIVER, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private User mDriver;
    @DatabaseField(columnName = FIELD_RESEND)
    private Boolean mResend;


    /**
     * Private no-argument constructor for ORMLite, which reaches it through reflection.
     */
    private FuelInfo() {
    }

    /**
     * jurisdictionCode comes before recipeImage in the argument list, the reverse of the field
     * order, so callers must pass them in that order.
     */
    public FuelInfo(Double fuelAmount, Double odometer, Double cost, String jurisdictionCode, String recipeImage, User driver) {
        mFuelAmount = fuelAmount;
        mOdometer = odometer;
        mCost = cost;
        mRecipeImage = recipeImage;
        mJurisdictionCode = jurisdictionCode;
        mDriver = driver;
        mResend = false;
    }

    public Boolean getResend() {
        return mResend;
    }

    public void setResend(Boolean mResend) {
        this.mResend = mResend;
    }

    public String getRecipeImage() {
        return mRecipeImage;
    }

    public String getJurisdictionCode() {
        return mJurisdictionCode;
    }

    public Double getCost() {
        return mCost;
    }

    public Double getOdometer() {
        return mOdometer;
    }

    public Double getFuelAmount() {
        return mFuelAmount;
    }
}
