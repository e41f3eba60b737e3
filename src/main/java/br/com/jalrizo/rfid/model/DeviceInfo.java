/*
 * An immutable record of four integers read from a connected reader, with string views built on
 * each call. The firmware word is printed as four dotted bytes, and the product ID is named
 * through the RS500Constants product codes. toString combines both views.
 */
package br.com.jalrizo.rfid.model;

import br.com.jalrizo.rfid.jna.RS500Constants;

/**
 * Contains information about the connected RFID device.
 */
public class DeviceInfo {
    
    private final int serialNumber;
    private final int firmwareVersion;
    private final int productId;
    private final int hardwareRevision;

    public DeviceInfo(int serialNumber, int firmwareVersion, int productId, int hardwareRevision) {
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.productId = productId;
        this.hardwareRevision = hardwareRevision;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Gets the firmware version as a formatted string (e.g., "1.2.3.4").
     */
    public String getFirmwareVersionString() {
        return String.format("%d.%d.%d.%d",
            (firmwareVersion >> 24) & 0xFF,
            (firmwareVersion >> 16) & 0xFF,
            (firmwareVersion >> 8) & 0xFF,
            firmwareVersion & 0xFF);
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Gets the product name based on product ID.
     */
    public String getProductName() {
        switch (productId) {
            case RS500Constants.PRODUCT_RS500:
                return "RS500";
            case RS500Constants.PRODUCT_RS2000:
                return "RS2000";
            case RS500Constants.PRODUCT_RS1000:
                return "RS1000";
            default:
                return "Unknown (" + productId + ")";
        }
    }

    public int getHardwareRevision() {
        return hardwareRevision;
    }

    @Override
    public String toString() {
        return "DeviceInfo{product=" + getProductName() +
               ", serial=" + serialNumber +
               ", firmware=" + getFirmwareVersionString() +
               ", hwRev=" + hardwareRevision + "}";
    }
}
