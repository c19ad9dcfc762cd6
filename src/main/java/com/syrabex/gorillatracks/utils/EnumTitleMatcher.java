/*
 * Turns driver-state, witness-type, work-order state and service-type, vehicle, trailer and policy
 * enum values into display text read from seven XML resources. init parses all seven files into
 * maps keyed by name and keeps the result as one shared instance. getInstance throws until init
 * has run, and each later init replaces the instance with a freshly parsed one. Each parse method
 * walks the start tags of one element name and copies the name attribute and the text of the
 * string resources referenced by title (and, for driver states, description) into an item. Getters
 * look up an enum's toString() text and fall back to an empty string or to that text itself.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.AccidentWitnessType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.PolicyType;
import com.syrabex.gorillatrack.model.database.TrailerType;
import com.syrabex.gorillatrack.model.database.VehicleType;
import com.syrabex.gorillatrack.model.database.WorkOrderServiceType;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.utils.xml.DriverStateInfo;
import com.syrabex.gorillatracks.utils.xml.ItemInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EnumTitleMatcher {
    /**
     * Null until init runs; set only there.
     */
    private static EnumTitleMatcher mInstance;

    /**
     * Driver-state items keyed by their name attribute; this is the only map that also holds
     * descriptions.
     */
    private Map<String, DriverStateInfo> mDriverStates = new HashMap<String, DriverStateInfo>();
    /**
     * The other maps share one shape: ItemInfo entries keyed by the element's name attribute, each
     * filled by the parse method for one XML file.
     */
    private Map<String, ItemInfo> mWitnessTypes = new HashMap<String, ItemInfo>();
    private Map<String, ItemInfo> mWorkOrderStates = new HashMap<String, ItemInfo>();
    private Map<String, ItemInfo> mWorkOrderServiceTypes = new HashMap<String, ItemInfo>();
    private Map<String, ItemInfo> mVehicleTypes = new HashMap<String, ItemInfo>();
    private Map<String, ItemInfo> mTrailerTypes = new HashMap<String, ItemInfo>();
    private Map<String, ItemInfo> mPolicyTypes = new HashMap<String, ItemInfo>();

    /**
     * Parses all seven resources on the calling thread. Calling it again rebuilds every map from
     * scratch instead of reusing the old instance.
     */
    public static void init(Context context) {
        mInstance = new EnumTitleMatcher(context);
    }

    /**
     * Throws a RuntimeException instead of returning null when init has not been called.
     */
    public static EnumTitleMatcher getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("EnumTitleMatcher must be initialized vefore usage");
        }

        return mInstance;
    }

    private EnumTitleMatcher(Context context) {
        // All seven parsers are opened before any parsing starts.
        XmlResourceParser xmlDriverStatesParser = context.getResources().getXml(R.xml.driver_state);
        XmlResourceParser xmlWitnessTypesParser = context.getResources().getXml(R.xml.witness_type);
        XmlResourceParser xmlWorkOrderStatesParser = context.getResources().getXml(R.xml.workorder_state);
        XmlResourceParser xmlWorkOrderServiceTypesParser = context.getResources().getXml(R.xml.workorder_servicetype);
        XmlResourceParser xmlVehicleTypesParser = context.getResources().getXml(R.xml.vehicle_type);
        XmlResourceParser xmlTrailerTypesParser = context.getResources().getXml(R.xml.trailer_type);
        XmlResourceParser xmlPolicyTypesParser = context.getResources().getXml(R.xml.policy_type);

        try {
            mDriverStates.clear();
            mWitnessTypes.clear();
            mWorkOrderServiceTypes.clear();
            mWorkOrderStates.clear();
            mVehicleTypes.clear();
            mTrailerTypes.clear();
            mPolicyTypes.clear();

            // Files are parsed one after another. An XmlPullParserException or IOException in one
            // of them stops the remaining parses and the close calls below, and the error is only
            // printed. The failing map keeps the entries put before the error, and the maps for
            // later files stay empty.
            processStates(context, xmlDriverStatesParser);
            processWitnessTypes(context, xmlWitnessTypesParser);
            processWorkorderStates(context, xmlWorkOrderStatesParser);
            processWorkorderServiceTypes(context, xmlWorkOrderServiceTypesParser);
            processVehicleTypes(context, xmlVehicleTypesParser);
            processTrailerTypes(context, xmlTrailerTypesParser);
            processPolicyTypes(context, xmlPolicyTypesParser);

            xmlDriverStatesParser.close();
            xmlWitnessTypesParser.close();
            xmlWorkOrderStatesParser.close();
            xmlWorkOrderServiceTypesParser.close();
            xmlVehicleTypesParser.close();
            xmlTrailerTypesParser.close();
            xmlPolicyTypesParser.close();
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every parser event up to END_DOCUMENT but acts only on TrailerType start tags. For
     * each one, the name attribute becomes the map key and the title attribute's resource
     * reference becomes localized text, in whatever order the attributes appear.
     */
    private void processTrailerTypes(Context context, XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int eventType;
        // The first next() moves past START_DOCUMENT; getEventType then reports the event that
        // next() reached.
        xmlResourceParser.next();
        eventType = xmlResourceParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("TrailerType".equals(xmlResourceParser.getName())) {
                    ItemInfo item = new ItemInfo();
                    for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                        // Attribute names are matched exactly, including case; any other attribute
                        // is ignored.
                        if ("name".equals(xmlResourceParser.getAttributeName(i))) {
                            item.setName(xmlResourceParser.getAttributeValue(i));
                        }
                        if ("title".equals(xmlResourceParser.getAttributeName(i))) {
                            // getAttributeResourceValue gives the referenced resource id, or 0
                            // when the attribute is not a reference. The id is passed to
                            // getIdentifier as a name in decimal text form, and the id that call
                            // returns is read with getString in the current configuration.
                            int resId = xmlResourceParser.getAttributeResourceValue(i, 0);
                            String s = "" + resId;
                            String str = context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
                            item.setTitle(str);
                        }
                    }
                    // A later element with the same name replaces the earlier entry, so the last
                    // one in the file wins.
                    mTrailerTypes.put(item.getName(), item);
                }
            }
            eventType = xmlResourceParser.next();
        }
    }

    /**
     * Same walk as processTrailerTypes, but for VehicleType tags into mVehicleTypes, whose titles
     * getVehicleTypeName returns.
     */
    private void processVehicleTypes(Context context, XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int eventType;
        xmlResourceParser.next();
        eventType = xmlResourceParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("VehicleType".equals(xmlResourceParser.getName())) {
                    ItemInfo item = new ItemInfo();
                    for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                        if ("name".equals(xmlResourceParser.getAttributeName(i))) {
                            item.setName(xmlResourceParser.getAttributeValue(i));
                        }
                        if ("title".equals(xmlResourceParser.getAttributeName(i))) {
                            int resId = xmlResourceParser.getAttributeResourceValue(i, 0);
                            String s = "" + resId;
                            String str = context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
                            item.setTitle(str);
                        }
                    }
                    mVehicleTypes.put(item.getName(), item);
                }
            }
            eventType = xmlResourceParser.next();
        }
    }

    /**
     * Same walk for PolicyType tags into mPolicyTypes, read by getPolicyTypeName.
     */
    private void processPolicyTypes(Context context, XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int eventType;
        xmlResourceParser.next();
        eventType = xmlResourceParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("PolicyType".equals(xmlResourceParser.getName())) {
                    ItemInfo item = new ItemInfo();
                    for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                        if ("name".equals(xmlResourceParser.getAttributeName(i))) {
                            item.setName(xmlResourceParser.getAttributeValue(i));
                        }
                        if ("title".equals(xmlResourceParser.getAttributeName(i))) {
                            int resId = xmlResourceParser.getAttributeResourceValue(i, 0);
                            String s = "" + resId;
                            String str = context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
                            item.setTitle(str);
                        }
                    }
                    mPolicyTypes.put(item.getName(), item);
                }
            }
            eventType = xmlResourceParser.next();
        }
    }


    /**
     * Same walk for WitnessType tags into mWitnessTypes, read by getWitnessTypeText.
     */
    private void processWitnessTypes(Context context, XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int eventType;
        xmlResourceParser.next();
        eventType = xmlResourceParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("WitnessType".equals(xmlResourceParser.getName())) {
                    ItemInfo item = new ItemInfo();
                    for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                        if ("name".equals(xmlResourceParser.getAttributeName(i))) {
                            item.setName(xmlResourceParser.getAttributeValue(i));
                        }
                        if ("title".equals(xmlResourceParser.getAttributeName(i))) {
                            int resId = xmlResourceParser.getAttributeResourceValue(i, 0);
                            String s = "" + resId;
                            String str = context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
                            item.setTitle(str);
                        }
                    }
                    mWitnessTypes.put(item.getName(), item);
                }
            }
            eventType = xmlResourceParser.next();
        }
    }

    /**
     * Same walk for tags spelled exactly "WorkorderState", with a lower-case 'o' in "order", into
     * mWorkOrderStates.
     */
    private void processWorkorderStates(Context context, XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int eventType;
        xmlResourceParser.next();
        eventType = xmlResourceParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("WorkorderState".equals(xmlResourceParser.getName())) {
                    ItemInfo item = new ItemInfo();
                    for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                        if ("name".equals(xmlResourceParser.getAttributeName(i))) {
                            item.setName(xmlResourceParser.getAttributeValue(i));
                        }
                        if ("title".equals(xmlResourceParser.getAttributeName(i))) {
                            int resId = xmlResourceParser.getAttributeResourceValue(i, 0);
                            String s = "" + resId;
                            String str = context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
                            item.setTitle(str);
                        }
                    }
                    mWorkOrderStates.put(item.getName(), item);
                }
            }
            eventType = xmlResourceParser.next();
        }
    }

    /**
     * Same walk for tags spelled exactly "WorkorderServiceType" into mWorkOrderServiceTypes, read
     * by getWorkorderServiceTypeText.
     */
    private void processWorkorderServiceTypes(Context context, XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int eventType;
        xmlResourceParser.next();
        eventType = xmlResourceParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("WorkorderServiceType".equals(xmlResourceParser.getName())) {
                    ItemInfo item = new ItemInfo();
                    for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                        if ("name".equals(xmlResourceParser.getAttributeName(i))) {
                            item.setName(xmlResourceParser.getAttributeValue(i));
                        }
                        if ("title".equals(xmlResourceParser.getAttributeName(i))) {
                            int resId = xmlResourceParser.getAttributeResourceValue(i, 0);
                            String s = "" + resId;
                            String str = context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
                            item.setTitle(str);
                        }
                    }
                    mWorkOrderServiceTypes.put(item.getName(), item);
                }
            }
            eventType = xmlResourceParser.next();
        }
    }


    /**
     * The key is the enum's toString() text. An unknown state gives an empty string, and a null
     * state throws a NullPointerException at toString().
     */
    public String getDescriptionForDriverState(DriverState driverState) {
        String strDriverState = driverState.toString();
        if (mDriverStates.containsKey(strDriverState)) {
            return mDriverStates.get(strDriverState).getDescription();
        }

        return "";
    }


    /**
     * Like the other parse methods, but each DriverState tag has two resource references,
     * description and title, resolved into one DriverStateInfo. When an element lacks one of them,
     * the matching setter is never called.
     */
    private void processStates(Context context, XmlResourceParser xmlResourceParser) throws XmlPullParserException, IOException {
        int eventType;
        xmlResourceParser.next();
        eventType = xmlResourceParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("DriverState".equals(xmlResourceParser.getName())) {
                    DriverStateInfo item = new DriverStateInfo();
                    for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                        if ("name".equals(xmlResourceParser.getAttributeName(i))) {
                            item.setName(xmlResourceParser.getAttributeValue(i));
                        }
                        if ("description".equals(xmlResourceParser.getAttributeName(i))) {
                            // Resolved the same way as titles: resource id, then getIdentifier on
                            // its decimal text, then getString.
                            int resId = xmlResourceParser.getAttributeResourceValue(i, 0);
                            String s = "" + resId;
                            String str = context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
                            item.setDescription(str);
                        }
                        if ("title".equals(xmlResourceParser.getAttributeName(i))) {
                            int resId = xmlResourceParser.getAttributeResourceValue(i, 0);
                            String s = "" + resId;
                            String str = context.getString(context.getResources().getIdentifier(s, "string", context.getPackageName()));
                            item.setTitle(str);
                        }
                    }
                    mDriverStates.put(item.getName(), item);
                }
            }
            eventType = xmlResourceParser.next();
        }

    }

    /**
     * Reads the title of the same map entry whose description getDescriptionForDriverState
     * returns; unknown states give "".
     */
    public String getDriverModeText(DriverState driverState) {
        String strDriverState = driverState.toString();
        if (mDriverStates.containsKey(strDriverState)) {
            return mDriverStates.get(strDriverState).getTitle();
        }

        return "";
    }

    /**
     * An unknown witness type gives an empty string, not the enum text.
     */
    public String getWitnessTypeText(AccidentWitnessType accidentWitnessType) {
        String strWitnessType = accidentWitnessType.toString();
        if (mWitnessTypes.containsKey(strWitnessType)) {
            return mWitnessTypes.get(strWitnessType).getTitle();
        }

        return "";
    }

    /**
     * Same lookup for work-order states, returning "" when the name has no entry.
     */
    public String getWorkorderStateText(WorkOrderState type) {
        String workorderState = type.toString();
        if (mWorkOrderStates.containsKey(workorderState)) {
            return mWorkOrderStates.get(workorderState).getTitle();
        }

        return "";
    }

    /**
     * Same lookup for service types, again "" when no entry matches.
     */
    public String getWorkorderServiceTypeText(WorkOrderServiceType type) {
        String serviceType = type.toString();
        if (mWorkOrderServiceTypes.containsKey(serviceType)) {
            return mWorkOrderServiceTypes.get(serviceType).getTitle();
        }

        return "";
    }

    /**
     * Unlike the getters above, a missing entry returns the key itself: a type whose toString() is
     * "VAN", with no VehicleType element named "VAN", is shown as "VAN".
     */
    public String getVehicleTypeName(VehicleType type) {
        String key = type.toString();
        if (mVehicleTypes.containsKey(key)) {
            return mVehicleTypes.get(key).getTitle();
        }
        return key;
    }

    /**
     * Falls back to the raw toString() text in the same way when no trailer entry matches.
     */
    public String getTrailerTypeName(TrailerType type) {
        String key = type.toString();
        if (mTrailerTypes.containsKey(key)) {
            return mTrailerTypes.get(key).getTitle();
        }
        return key;
    }

    /**
     * Same fallback to the raw toString() text for policy types.
     */
    public String getPolicyTypeName(PolicyType type) {
        String key = type.toString();
        if (mPolicyTypes.containsKey(key)) {
            return mPolicyTypes.get(key).getTitle();
        }
        return key;
    }
}
