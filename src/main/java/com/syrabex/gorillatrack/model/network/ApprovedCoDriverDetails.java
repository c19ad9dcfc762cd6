/*
 * Carries one co-driver record together with its vehicle and assigner details, and lets Android
 * pass it between components as a Parcelable. writeToParcel flattens the fields into a Parcel in a
 * fixed sequence, and the protected Parcel constructor, reached through CREATOR, reads them back
 * in that same sequence. The three-argument constructor builds a short record instead, the getters
 * read values back, and setOdometer is the only setter.
 */
package com.syrabex.gorillatrack.model.network;

import android.os.Parcel;
import android.os.Parcelable;

public class ApprovedCoDriverDetails  implements Parcelable {
    private String name;
    private String type;
    private int year;
    private String make;
    private String model;
    private String plateNumber;
    private String companyId;
    private String gvw;
    private String lienholder;
    /**
     * Written to and read from the parcel like the other id arrays, but no getter exposes it; a
     * null array is written with a null marker and comes back as null.
     */
    private int[] codrivers;
    private int[] driverIds;
    private int[] trailerIds;
    private Trailer[] mTrailers;
    private long nextMaintenance;
    private double nextMaintenanceMileage;
    /**
     * Not part of the parcel: it is set only through setOdometer, so a copy rebuilt from a Parcel
     * starts with null here.
     */
    private Double odometer;
    private int coDriverId;
    private String coDriverAssignmentStatus;

    private String vin;
    private int vehicleId;
    private boolean ibeacon_required;
    private String assignerEmail;

    private String assignerName;
    private int assignerId;
    private String assignerRole;


    private int assignerVehicleId;
    private String assignerVehicleName;

    private String codriverEmail;

    /**
     * Must read fields in exactly the sequence writeToParcel writes them, since a Parcel carries
     * values by position rather than by name; adding, removing or reordering a field on one side
     * alone shifts every later value onto the wrong field.
     */
    protected ApprovedCoDriverDetails(Parcel in) {
        name = in.readString();
        type = in.readString();
        year = in.readInt();
        make = in.readString();
        model = in.readString();
        plateNumber = in.readString();
        companyId = in.readString();
        gvw = in.readString();
        lienholder = in.readString();
        codrivers = in.createIntArray();
        driverIds = in.createIntArray();
        trailerIds = in.createIntArray();
        nextMaintenance = in.readLong();
        nextMaintenanceMileage = in.readDouble();
        coDriverId=in.readInt();
        coDriverAssignmentStatus=in.readString();
        vin=in.readString();
        vehicleId=in.readInt();
        // The boolean travels as one byte: writeToParcel stores 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        ibeacon_required=in.readByte() != 0;


        // assignerEmail is read after assignerRole here and in writeToParcel even though it is
        // declared earlier; only the read and write orders have to agree.
        assignerName= in.readString();
        assignerId=in.readInt();
        assignerRole=in.readString();
        assignerEmail=in.readString();
        assignerVehicleId=in.readInt();
        assignerVehicleName=in.readString();
        codriverEmail = in.readString();


    }

    /**
     * Builds a partial record holding only the co-driver's name, id and email; every other field
     * keeps its Java default, so strings and arrays are null, numbers 0 and the beacon flag false.
     */
    public ApprovedCoDriverDetails(String name, int coDriverId,String codriverEmail) {
        this.name = name;
        this.coDriverId = coDriverId;
        this.codriverEmail = codriverEmail;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getYear() {
        return year;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getGvw() {
        return gvw;
    }

    public String getLienholder() {
        return lienholder;
    }

    public int[] getDriverIds() {
        return driverIds;
    }

    public int[] getTrailerIds() {
        return trailerIds;
    }

    public long getNextMaintenance() {
        return nextMaintenance;
    }

    public double getNextMaintenanceMileage() {
        return nextMaintenanceMileage;
    }

    public Double getOdometer() {
        return odometer;
    }

    public void setOdometer(Double odometer) {
        this.odometer = odometer;
    }


    public int getCoDriverId() {
        return coDriverId;
    }

    public String getCoDriverAssignmentStatus() {
        return coDriverAssignmentStatus;
    }

    public String getVin() {
        return vin;
    }

    public int getVehicleId() {
        return vehicleId;
    }

    public boolean isIbeacon_required() {
        return ibeacon_required;
    }

    public String getAssignerName() {
        return assignerName;
    }

    public int getAssignerVehicleId() {
        return assignerVehicleId;
    }

    /**
     * Mirror of the Parcel constructor; flags are ignored, and each value goes into the same
     * position the constructor reads it from.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(year);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(plateNumber);
        dest.writeString(companyId);
        dest.writeString(gvw);
        dest.writeString(lienholder);
        dest.writeIntArray(codrivers);
        dest.writeIntArray(driverIds);
        dest.writeIntArray(trailerIds);
        dest.writeLong(nextMaintenance);
        dest.writeDouble(nextMaintenanceMileage);
        dest.writeInt(coDriverId);
        dest.writeString(coDriverAssignmentStatus);
        dest.writeString(vin);
        dest.writeInt(vehicleId);
        dest.writeByte((byte) (ibeacon_required ? 1 : 0));
        dest.writeString(assignerName);
        dest.writeInt(assignerId);
        dest.writeString(assignerRole);
        dest.writeString(assignerEmail);
        dest.writeInt(assignerVehicleId);
        dest.writeString(assignerVehicleName);
        dest.writeString(codriverEmail);

    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAssignerVehicleName() {
        return assignerVehicleName;
    }

    /**
     * Parcel and Bundle look up this static field by its CREATOR name to rebuild objects;
     * createFromParcel hands the Parcel to the protected constructor.
     */
    public static final Creator<ApprovedCoDriverDetails> CREATOR = new Creator<ApprovedCoDriverDetails>() {
        @Override
        public ApprovedCoDriverDetails createFromParcel(Parcel in) {
            return new ApprovedCoDriverDetails(in);
        }

        // Returns a typed array of the requested size with every slot null, used when unparceling
        // arrays of these records.
        @Override
        public ApprovedCoDriverDetails[] newArray(int size) {
            return new ApprovedCoDriverDetails[size];
        }
    };

    public int getAssignerId() {
        return assignerId;
    }

    public String getAssignerEmail() {
        return assignerEmail;
    }

    public String getCodriverEmail() {
        return codriverEmail;
    }
}
