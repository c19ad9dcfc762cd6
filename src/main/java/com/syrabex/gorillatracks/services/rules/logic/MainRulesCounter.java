/*
 * Chooses one Rules implementation from the cycle rule and vehicle type at construction and
 * forwards every Rules call to it, so callers work with a single object whatever the jurisdiction.
 * The choice is fixed for the object's life, so a change of rule or vehicle type needs a new
 * instance. needRestCount is answered here from the stored vehicle type and break flag, not by the
 * delegate.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.rules.VehicleType;

import java.util.List;

public class MainRulesCounter implements Rules {
	
	/**
	 * Assigned once in the constructor; every switch branch sets it.
	 */
	Rules mImplementation;
	private boolean mNo30MinBrakes;
	private VehicleType mVehicleType = VehicleType.Property;
	//Create Specific Rule from which we will have access to various parameters
	public MainRulesCounter(VehicleType vehicleType, boolean no30MinBrakes, CycleRule cycleRule){
		
		mNo30MinBrakes = no30MinBrakes;
		mVehicleType = vehicleType;
		
		//						US: "60 hr cycle", "7 day cycle"
		//                        US: "70 hr cycle", "8 day cycle"
		//                       TX: "70 hr cycle", "7 day cycle"
		//          CANADA, South: "70 hr cycle", "7 day cycle", "120 hr cycle", "14 day cycle"
		//          CANADA, North: "70 hr cycle", "7 day cycle", "120 hr cycle", "14 day cycle"
		
		
		switch (cycleRule) {
		// US rules and any unlisted rule take the same path. Passenger vehicles get
		// PassengerRules; other vehicles get LocalRadiusRules when the rule reports local radius,
		// else PropertyRules with the break flag. Texas uses its own rules with the break flag,
		// Canada picks by region only, and Mexico passes false instead of the flag.
		case USA_70_8:
		case USA_60_7:
			if(vehicleType == VehicleType.Passenger){
				mImplementation = new PassengerRules();
			}
			else{
				if(cycleRule.isLocalRadius()){
					mImplementation = new LocalRadiusRules();
				}
				else {
					mImplementation = new PropertyRules(no30MinBrakes);
				}
			}
			break;
		case TEXAS_70_7:
			mImplementation = new TxIntrastateRules(no30MinBrakes);
			 break;
		case CANADA_70_7_SOUTH:
		case CANADA_120_14_SOUTH:
			mImplementation = new CanadaSouthRules();
			 break;
		case CANADA_70_7_NORTH:
		case CANADA_120_14_NORTH:
			mImplementation = new CanadaNorthRules();
			 break;
		case MEXICO:
			 mImplementation = new MexicoRules(false);
			 break;
		default:
			if(vehicleType == VehicleType.Passenger){
				mImplementation = new PassengerRules();
			}
			else{
				if(cycleRule.isLocalRadius()){
					mImplementation = new LocalRadiusRules();
				}
				else {
					mImplementation = new PropertyRules(no30MinBrakes);
				}
			}
			 break;
		}
		
		
	}

	@Override
	public int getLengthOfState(DriverState state, List<LogRecord> events) {
		return mImplementation.getLengthOfState(state, events);
	}

    @Override
    public int getUnrestLength() {
        return mImplementation.getUnrestLength();
    }

    @Override
	public int getDrivingLeft(List<LogRecord> events) {
		return mImplementation.getDrivingLeft(events);
	}
	
	@Override
	public int getOnDutyLeft(List<LogRecord> events) {
		return mImplementation.getOnDutyLeft(events);
	}
	@Override
	public int getOffDutyLeft(List<LogRecord> events) {
		return mImplementation.getOffDutyLeft(events);
	}
	
	@Override
	public int getSBLeft(List<LogRecord> events) {
		return mImplementation.getSBLeft(events);
	}


	@Override
	public int getTimeToNextRest(List<LogRecord> events) {
		return mImplementation.getTimeToNextRest(events);
	}

    /**
     * True only for non-Passenger vehicles that have not waived the 30-minute breaks.
     */
    public boolean needRestCount(){
        return mVehicleType != VehicleType.Passenger && !mNo30MinBrakes;
    }

	@Override
	public int getRestLength() {
		return mImplementation.getRestLength();
	}

	@Override
	public int getRestLeft(List<LogRecord> events) {
		return mImplementation.getRestLeft(events);
	}
}
