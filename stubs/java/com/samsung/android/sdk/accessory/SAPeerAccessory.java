// Stand-in for the Samsung accessory SDK (not served by any registry): the members that
// ProviderService uses. The watch is a device; through SAPeerAgent a run or a test plays it.
package com.samsung.android.sdk.accessory;

/** The watch as a device: g() is its model, f() its manufacturer. */
public class SAPeerAccessory {
    private final String model;
    private final String manufacturer;

    public SAPeerAccessory(String model, String manufacturer) {
        this.model = model;
        this.manufacturer = manufacturer;
    }

    public String g() {
        return model;
    }

    public String f() {
        return manufacturer;
    }
}
