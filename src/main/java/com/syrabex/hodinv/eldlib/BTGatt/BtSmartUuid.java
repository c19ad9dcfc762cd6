/*
 * Enum of fixed Bluetooth GATT UUIDs, each parsed once into a java.util.UUID when the enum is
 * initialised, plus two reverse lookups: one maps a UUID string to a constant's name and one maps
 * a UUID object to the constant itself. The two lookups cover different sets: only the string
 * lookup knows the 00002902 descriptor, and neither knows CALAMP_ESN_UUID, the IOSIX_ constants or
 * XIRGO_SERVICE_UUID.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

import java.util.UUID;

public enum BtSmartUuid {
    CALAMP_SPP_TX_DATA_UUID("F3B3DC01-0451-1126-4029-BAB249EA4311"),
    CALAMP_SPP_TX_CREDIT_UUID("F3B3DC02-0451-1126-4029-BAB249EA4311"),
    CALAMP_SPP_RX_DATA_UUID("F3B3DC03-0451-1126-4029-BAB249EA4311"),
    CALAMP_SPP_RX_CREDIT_UUID("F3B3DC04-0451-1126-4029-BAB249EA4311"),
    CALAMP_ESN_UUID("00002a25-0000-1000-8000-00805f9b34fb"),

	IOSIX_NOTIFICATION_UUID("00000001-0000-1000-8000-00805f9b34fb"),
	IOSIX_WRITE_UUID("00000002-0000-1000-8000-00805f9b34fb"),

    XIRGO_SERVICE_UUID("9E675D27-6168-435F-AEAB-8B3B55B88352"),
    XIRGO_UDR_UUID("705DFC85-D511-4DC6-B6EB-834A66338303"),
    XIRGO_UDR_ACK_UUID("4C10425E-95C0-490C-870E-D6A1688F0982"),
    XIRGO_LIVE_REC_UUID("EDF3390E-7595-44EC-B0EC-78C0994EC480"),
    XIRGO_DRIVER_ID_UUID("66F1F9BD-A832-434E-A5AE-4B4D306DFE5E"),

	/**
	 * Shares its string with CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, so the two
	 * constants hold equal UUIDs and getCharacteristicName reports only the other constant's name
	 * for it.
	 */
	XIRGO_CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID("00002902-0000-1000-8000-00805F9B34FB"),

    CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID("00002902-0000-1000-8000-00805F9B34FB");

    private UUID value;

    BtSmartUuid(String value) {
        // fromString accepts either letter case; a malformed literal would throw
        // IllegalArgumentException and fail the enum's class initialisation.
        this.value = UUID.fromString(value);
    }

    public UUID getUuid() {
        return value;
    }

    public static String getCharacteristicName(String uuid) {
        // Upper-casing lets lowercase input such as UUID.toString() output match:
        // "f3b3dc01-0451-1126-4029-bab249ea4311" hits the first case and yields
        // "CALAMP_SPP_TX_DATA_UUID". A null argument throws NullPointerException here.
        switch (uuid.toUpperCase()) {
            case "F3B3DC01-0451-1126-4029-BAB249EA4311":
                return CALAMP_SPP_TX_DATA_UUID.name();
            case "F3B3DC02-0451-1126-4029-BAB249EA4311":
                return CALAMP_SPP_TX_CREDIT_UUID.name();
            case "F3B3DC03-0451-1126-4029-BAB249EA4311":
                return CALAMP_SPP_RX_DATA_UUID.name();
            case "F3B3DC04-0451-1126-4029-BAB249EA4311":
                return CALAMP_SPP_RX_CREDIT_UUID.name();
            case "00002902-0000-1000-8000-00805F9B34FB":
				return CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID.name();
            case "705DFC85-D511-4DC6-B6EB-834A66338303":
                return XIRGO_UDR_UUID.name();
			case "4C10425E-95C0-490C-870E-D6A1688F0982":
				return XIRGO_UDR_ACK_UUID.name();
			case "EDF3390E-7595-44EC-B0EC-78C0994EC480":
				return XIRGO_LIVE_REC_UUID.name();
			case "66F1F9BD-A832-434E-A5AE-4B4D306DFE5E":
				return XIRGO_DRIVER_ID_UUID.name();
            default:
                return "NOT_A_CHARACTERISTIC";
        }
    }
    
    public static BtSmartUuid getCharacteristic(UUID uuid) {
        
        // compareTo returning 0 means the two UUIDs are equal; any UUID not listed, including the
        // descriptor, falls through to null, so callers must check the result.
        if (uuid.compareTo(CALAMP_SPP_TX_DATA_UUID.getUuid()) == 0) {
            return CALAMP_SPP_TX_DATA_UUID;
        } else if (uuid.compareTo(CALAMP_SPP_TX_CREDIT_UUID.getUuid()) == 0) {
            return CALAMP_SPP_TX_CREDIT_UUID;
        } else if (uuid.compareTo(CALAMP_SPP_RX_DATA_UUID.getUuid()) == 0) {
            return CALAMP_SPP_RX_DATA_UUID;
        } else if (uuid.compareTo(CALAMP_SPP_RX_CREDIT_UUID.getUuid()) == 0) {
            return CALAMP_SPP_RX_CREDIT_UUID;
        } else if (uuid.compareTo(XIRGO_UDR_UUID.getUuid()) == 0) {
            return XIRGO_UDR_UUID;
        } else if (uuid.compareTo(XIRGO_UDR_ACK_UUID.getUuid()) == 0) {
            return XIRGO_UDR_ACK_UUID;
        } else if (uuid.compareTo(XIRGO_LIVE_REC_UUID.getUuid()) == 0) {
            return XIRGO_LIVE_REC_UUID;
        } else if (uuid.compareTo(XIRGO_DRIVER_ID_UUID.getUuid()) == 0) {
            return XIRGO_DRIVER_ID_UUID;
        } else {
            return null;
        }
    }
}
