/*
 * Bundles total vehicle miles, total engine hours and a VNA MAC address for sending as JSON. The
 * constructor turns negative totals into null and rounds engine hours to at most one decimal place
 * through formatEngineHours.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TotalVehicleEngineData {

    @SerializedName("totalVehicleMiles")
    public Double mTotalVehicleMiles;

    @SerializedName("totalEngineHours")
    public Double mTotalEngineHours;

    @SerializedName("vnaMacAddress")
    public String mVnaMacAddress;

    public TotalVehicleEngineData(Double mTotalVehicleMiles, Double mTotalEngineHours, String mVnaMacAddress) {
        // A negative total becomes null. Both totals must be non-null, because each comparison
        // unboxes its argument.
        this.mTotalVehicleMiles = mTotalVehicleMiles < 0 ? null : mTotalVehicleMiles;
        this.mTotalEngineHours = mTotalEngineHours < 0 ?  null : formatEngineHours(mTotalEngineHours);
        this.mVnaMacAddress = mVnaMacAddress;
    }

    /**
     * Rounds by formatting with the pattern #.# and then parsing the text back. For example,
     * 1234.56 becomes 1234.6 and 12.04 becomes 12. A null input gives 0.0.
     */
    private Double formatEngineHours(Double mTotalEngineHours) {
        if (mTotalEngineHours == null) return 0.0;
        DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setGroupingUsed(false);
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
        // US symbols with a period separator and no grouping keep the text in a form that
        // Double.parseDouble accepts in any default locale.
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        mTotalEngineHours = Double.parseDouble(decimalFormat.format(mTotalEngineHours));
        return mTotalEngineHours;
    }

    public Double getTotalVehicleMiles() {
        return mTotalVehicleMiles;
    }

    public Double getTotalEngineHours() {
        return mTotalEngineHours;
    }

    public String getVnaMacAddress() {
        return mVnaMacAddress;
    }
}
