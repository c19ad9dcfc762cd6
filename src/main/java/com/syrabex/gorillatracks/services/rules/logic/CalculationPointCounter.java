/*
 * Delegates getCP to one CPCounter picked in the constructor. The pick depends on the cycle rule
 * and, for the USA rules and any unlisted rule, also on the vehicle type and on whether the rule
 * is local-radius. The choice is fixed for the object's life, so the counter must be rebuilt when
 * the rule or the vehicle type changes.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatracks.services.rules.VehicleType;

import java.util.List;

public class CalculationPointCounter implements CPCounter
{
    /**
     * Set once by the constructor; every branch of the switch assigns it.
     */
    CPCounter mImplementation;

    public CalculationPointCounter(VehicleType type, CycleRule rule)
    {
        switch (rule)
        {
            // The USA cases and the default branch decide the same way: passenger vehicles first,
            // then local-radius rules, otherwise PropertyCPCounter.
            case USA_60_7:
            case USA_70_8:
                if (type == VehicleType.Passenger)
                {
                    mImplementation = new PassengerCPCounter();
                }
                else if (rule.isLocalRadius())
                {
                    mImplementation = new LocalRadiusCPCounter();
                }
                else
                {
                    mImplementation = new PropertyCPCounter();
                }
                break;
            case TEXAS_70_7:
                mImplementation = new TexasIntrastateCPCounter();
                break;
            case CANADA_70_7_SOUTH:
            case CANADA_120_14_SOUTH:
                mImplementation = new CanadaSouthCPCounter();
                break;
            case CANADA_70_7_NORTH:
            case CANADA_120_14_NORTH:
                mImplementation = new CanadaNorthCPCounter();
                break;
            case MEXICO:
                mImplementation = new MexicoCPCounter();
                break;
            default:
                if (type == VehicleType.Passenger)
                {
                    mImplementation = new PassengerCPCounter();
                }
                else if (rule.isLocalRadius())
                {
                    mImplementation = new LocalRadiusCPCounter();
                }
                else
                {
                    mImplementation = new PropertyCPCounter();
                }
                break;
        }
    }

    @Override
    public int getCP(List<LogRecord> records)
    {
        return mImplementation.getCP(records);
    }

    /**
     * Works only when mImplementation is a PropertyCPCounter or a subtype of it, as created by the
     * non-passenger, non-local-radius USA and default branches; with any other implementation the
     * cast throws ClassCastException.
     */
    public List<LogRecord> calculateCP(List<LogRecord> records)
    {
        return ((PropertyCPCounter)mImplementation).calculateCP(records);
    }
}
