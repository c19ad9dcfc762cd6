// Stand-in for the PT30 SDK's web-service package (com.pt.ws; no registry serves the SDK): a tracker's identity and firmware versions (main and boot).
package com.pt.ws;

public class DeviceInfo {
    public String SN;
    public String product;
    public String mvi;
    public String bvi;

    public DeviceInfo(String serialNumber, String product, String mainVersion, String bootVersion) {
        SN = serialNumber;
        this.product = product;
        mvi = mainVersion;
        bvi = bootVersion;
    }
}
