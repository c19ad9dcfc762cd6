/*
 * Holds one part line of a work order in the parts table: the part's id, name, quantity and unit
 * price, tied to its WorkOrder by a required foreign key. Two factories turn network objects into
 * rows. One reads a part search result, where the inventory count becomes the quantity and the
 * cost becomes the price; the other copies a network part detail field by field. Neither factory
 * sets the work order, so setWorkorder must be called before inserting. equals and hashCode both
 * use only the price, row id and name.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrabex.gorillatrack.model.network.PartSearchDetails;

import java.io.Serializable;

@DatabaseTable(tableName = "parts")
public class PartDetails implements Serializable {
    public static final String FIELD_PART_ID = "partId";
    public static final String FIELD_WORKORDER_ID = "idWorkOrder";

    /**
     * mId is the generated row key, while mPartId holds the part's id from the network; the two
     * are independent.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;
    @DatabaseField(columnName = "partId")
    private Long mPartId;
    @DatabaseField(columnName = "partName")
    private String mPartName;
    @DatabaseField(columnName = "partQuantity")
    private int mPartQuantity;
    @DatabaseField(columnName = "partPrice")
    private double mPartPrice;
    @DatabaseField(columnName = "idWorkOrder", foreign = true, canBeNull = false)
    private WorkOrder mWorkorder;

    public PartDetails() {
    }

    /**
     * This constructor leaves the work order null, so the row cannot be inserted until
     * setWorkorder is called.
     */
    public PartDetails(Long partId, String partName, int partQuantity, double partPrice) {
        mPartId = partId;
        mPartName = partName;
        mPartQuantity = partQuantity;
        mPartPrice = partPrice;
    }

    public PartDetails(Long partId, String partName, int partQuantity, double partPrice,
                       WorkOrder workorder) {
        mPartId = partId;
        mPartName = partName;
        mPartQuantity = partQuantity;
        mPartPrice = partPrice;
        mWorkorder = workorder;
    }

    public Long getPartId() {
        return mPartId;
    }

    public void setPartId(Long partNumber) {
        mPartId = partNumber;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getPartName() {
        return mPartName;
    }

    public void setPartName(String partName) {
        mPartName = partName;
    }

    public int getPartQuantity() {
        return mPartQuantity;
    }

    public void setPartQuantity(int partQuantity) {
        mPartQuantity = partQuantity;
    }

    public double getPartPrice() {
        return mPartPrice;
    }

    public void setPartPrice(double partPrice) {
        mPartPrice = partPrice;
    }

    public WorkOrder getWorkorder() {
        return mWorkorder;
    }

    public void setWorkorder(WorkOrder workorder) {
        mWorkorder = workorder;
    }

    public static PartDetails createFromNetwork(
            PartSearchDetails partSearchDetails) {
        PartDetails result = new PartDetails();
        result.setPartId(partSearchDetails.getId());
        result.setPartName(partSearchDetails.getPartName());
        result.setPartPrice(partSearchDetails.getCost());
        // The search result's inventory count becomes the line quantity; for example, 12 in stock
        // gives a quantity of 12.
        result.setPartQuantity(partSearchDetails.getPartsInInventory());
        return result;
    }

    public static PartDetails createFromNetwork(
            com.syrabex.gorillatrack.model.network.PartDetails partDetails) {
        PartDetails result = new PartDetails();
        result.setPartId(partDetails.getId());
        result.setPartName(partDetails.getPartName());
        result.setPartPrice(partDetails.getPartPrice());
        result.setPartQuantity(partDetails.getPartQuantity());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals a PartDetails.
        if (o == null || getClass() != o.getClass()) return false;

        PartDetails that = (PartDetails) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits hash below; quantity, part id and work order take no part in
        // equality.
        if (Double.compare(that.mPartPrice, mPartPrice) != 0) return false;
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        return mPartName != null ? mPartName.equals(that.mPartName) : that.mPartName == null;

    }

    @Override
    public int hashCode() {
        // Folds the price's 64-bit pattern into 32 bits, then mixes in the id and the name.
        // Example: price 0.0, id 5 and a null name give 0, then 31*0+5=5, then 31*5+0=155.
        long temp = Double.doubleToLongBits(mPartPrice);
        int result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mId != null ? mId.hashCode() : 0);
        result = 31 * result + (mPartName != null ? mPartName.hashCode() : 0);
        return result;
    }
}
