// Stand-in for the AMap location SDK (a device): a location result. Error code 0 carries a platform fix (with
// city, province and address from the platform Geocoder, "" when it has none); any other code carries no fix.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final int errorCode;
    private String city = "";
    private String province = "";
    private String address = "";

    AMapLocation(Location fix) {
        super(fix);
        this.errorCode = 0;
    }

    AMapLocation(int errorCode) {
        super("lbs");
        this.errorCode = errorCode;
    }

    void setPlace(String city, String province, String address) {
        this.city = city == null ? "" : city;
        this.province = province == null ? "" : province;
        this.address = address == null ? "" : address;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getAddress() {
        return address;
    }
}
