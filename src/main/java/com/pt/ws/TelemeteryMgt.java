/*
 * Builds a Telemetery record for a device from its Bluetooth MAC, location, date-time and odometer
 * text, serialises it to JSON with Gson and posts it to the "tm" service through a PtClient built
 * with the SDK's API key. Both post overloads follow the same steps. Each turns a non-200 reply
 * into a PtError carrying the status code and response body, and otherwise returns a default
 * PtError.
 */
package com.pt.ws;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.pt.TLog;
import com.pt.sdk.BaseStatus;
import com.pt.sdk.DateTimeParam;
import com.pt.sdk.GeolocParam;
import com.pt.sdk.Sdk;
import com.pt.sdk.TrackerService;

/**
 * Implements the Pt WS requests for a Telemetery from a device.
 *
 */
public class TelemeteryMgt {
    /**
     * Service name passed to PtClient.post for every telemetry request.
     */
    public static final String SERVICE = "tm";
    public static final String TAG ="WS";

    /**
     * Sends a Telemetery to the server
     */


    public static PtError post(String MAC, BaseStatus bs, DeviceInfo device){

        // Returned unchanged when the response is null or has status 200.
        PtError err = new PtError();

        // determine the API key to use and plug it into the builder
        String apiKey = Sdk.getInstance().getApiKey();
        PtClient client = new PtClient.ParamsBuilder(apiKey).build();

        PtResponse rsp;

        GeolocParam gi= new GeolocParam();
        DateTimeParam di=new DateTimeParam();

        // Odometer text used when no status is given; it parses to 0 below.
        String od = "000.00";
        if(bs != null)
        {
            gi = new GeolocParam(bs);
            di = new DateTimeParam(bs);
            od = bs.getValue(BaseStatus.Key.ODO);
        }

        StringBuilder url = new StringBuilder();
        // The serial number comes from the tracker service's device info, while the version fields
        // below come from the device argument.
        DeviceInfo idevice = TrackerService.getInstance().getDeviceInfo();
        if(idevice == null) {
            return new PtError(400, "EC_FAIL", "No Device info!");
        }

        // Upper-cases and strips colons, so "aa:bb:cc:dd" becomes "AABBCCDD".
        String ble_mac = MAC.toUpperCase().replace(":","");
        String serial_number = idevice.SN;

        Long heading = gi.heading.longValue();

        Long odometer=new Long(0);



        try {

            // Keeps only the integer part, so "12345.67" becomes "12345" and parses to 12345. Text
            // starting with "." is not cut, and any text parseLong rejects leaves odometer at 0.
            if(!od.isEmpty()){
                int poz = od.indexOf(".");
                if(poz>0)
                    od=od.substring(0, poz);



                odometer = Long.parseLong(od);
            }




        }
        catch(NumberFormatException e){



        }


        Telemetery tm= new Telemetery(new Long(0),ble_mac,serial_number,
                gi.latitude,gi.longitude,
                heading, odometer,
                di.toString(),"", "UPGRADE",device.mvi.toString(),device.bvi.toString()
        );

        Gson gson = new Gson();

        TLog.d(TAG,gson.toJson(tm));

        rsp = client.post(SERVICE, null, gson.toJson(tm));

        if(rsp != null) {
            if (rsp.mStatusCode != 200) {
                err = new PtError(rsp.mStatusCode, "EC_FAIL", rsp.mJson);
            }
        }
        return err;



    }



    /**
     * Same steps as the other overload, but takes location, time and odometer text directly. It
     * fails early when the API key is empty and reads the serial number from the device argument.
     */
    public static PtError post(String MAC, GeolocParam gi, DateTimeParam di, String od, DeviceInfo device){

        PtError err = new PtError();

        // determine the API key to use and plug it into the builder
        String apiKey = Sdk.getInstance().getApiKey();
        if (TextUtils.isEmpty(apiKey)) {
            return new PtError(0, "EC_FAIL", "API key missing!");
        }
        PtClient client = new PtClient.ParamsBuilder(apiKey).build();

        PtResponse rsp;




        StringBuilder url = new StringBuilder();

        String ble_mac = MAC.toUpperCase().replace(":","");


        String serial_number = device.SN;

        Long heading = gi.heading.longValue();



        Long odometer=new Long(0);



        try {
            if(!od.isEmpty()){
                int poz = od.indexOf(".");
                if(poz>0)
                    od=od.substring(0, poz);



                odometer = Long.parseLong(od);
            }




        }
        catch(NumberFormatException e){



        }


        Telemetery tm= new Telemetery(new Long(0),ble_mac,serial_number,
                gi.latitude,gi.longitude,
                heading, odometer,
                di.toString(),"", "UPGRADE",device.mvi.toString(),device.bvi.toString()
        );

        Gson gson = new Gson();

        TLog.d(TAG,gson.toJson(tm));

        rsp = client.post(SERVICE, null, gson.toJson(tm));

        if(rsp != null) {
            if (rsp.mStatusCode != 200) {
                err = new PtError(rsp.mStatusCode, "EC_FAIL", rsp.mJson);
            }
        }
        return err;



    }



}
