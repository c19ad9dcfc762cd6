/*
 * Property-carrying limits are 840 on duty and 660 driving, raised to 960 and 780 when RulesHolder
 * reports needADCHours, plus a 600 off-duty or sleeper rest and a 30 break due within 480.
 * Remaining times combine inherited Counter sums, driven by the Filter fields, with backward scans
 * over rest records before the final one. Off-duty and sleeper results take the smaller of two
 * split estimates before clamping at 0.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.List;

public class PropertyRules extends Counter implements Rules {

    /**
     * When true, the break methods return the full 480 and 30 without reading the records.
     */
    private boolean mNo30MinBrakes;

    private Filter mFilterContiniouseOm = new Filter() {
        @Override public boolean isGood(LogRecord ev) {
            return ev.getDriverState() == DriverState.Driving ||
                    (ev.getDriverState() == DriverState.OnDuty && ev.getLength() < 30) ||
                    (ev.getDriverState() == DriverState.OffDuty && ev.getLength() < 30) ||
                    (ev.getDriverState() == DriverState.SleepingBerth && ev.getLength() < 30);
        }
    };

    private Filter mFilerSB_8 = new Filter() {
        @Override public boolean isGood(LogRecord ev) {
            return ev.getDriverState() == DriverState.SleepingBerth && ev.getLength() >= 8*60;
        }
    };

    private Filter mFilerSB_2 = new Filter() {
        @Override public boolean isGood(LogRecord ev) {
            return (ev.getDriverState() == DriverState.SleepingBerth || ev.getDriverState() == DriverState.OffDuty) && ev.getLength() >= 2*60;
        }
    };

    /**
     * Accepts every off-duty and sleeper record of any length, and changeLength returns the
     * record's length unchanged; getSBLeft passes it to getLatestSumWithNoLast.
     */
    private Filter mFilerOFF_2 = new Filter() {
        @Override
        public int changeLength(LogRecord ev) {
             return ev.getLength();
        }

        @Override public boolean isGood(LogRecord ev) {
            return (ev.getDriverState() == DriverState.OffDuty || ev.getDriverState() == DriverState.SleepingBerth);
        }
    };

    private Filter mFilerBigSB = new Filter() {
        @Override public boolean isGood(LogRecord ev) {
            return ev.getDriverState() == DriverState.SleepingBerth && ev.getLength() >= 8*60;
        }
    };

    /**
     * Off-duty, sleeper and on-duty records are all handed to getTotalBreakTaken as break time.
     */
    private Filter mFilterBreak = new Filter() {
        @Override public boolean isGood(LogRecord ev) {
            return ev.getDriverState() == DriverState.OffDuty || ev.getDriverState() == DriverState.SleepingBerth || ev.getDriverState() == DriverState.OnDuty;
        }
    };

    /**
     * Sleeper records of at least 420, used for the prior sleeper sum in getOffDutyLeft and
     * getSBLeft.
     */
    private Filter mFilerSB_7 = new Filter() {
        @Override public boolean isGood(LogRecord ev) {
            return ev.getDriverState() == DriverState.SleepingBerth && ev.getLength() >= 7*60;
        }
    };

    public PropertyRules(boolean no30MinBrakes) {
        mNo30MinBrakes = no30MinBrakes;
    }

    @Override
    public int getLengthOfState(DriverState driverState, List<LogRecord> events) {
        // Example: needADCHours true gives 16*60 = 960 on duty and 13*60 = 780 driving.
        switch(driverState) {
            case OnDuty: {
                return RulesHolder.getInstance().needADCHours(events) ? 16*60 : 14*60;
            }
            case Driving: {
                return RulesHolder.getInstance().needADCHours(events) ? 13*60 : 11*60;
            }
            case OffDuty:
            case SleepingBerth: {
                return 10*60;
            }
            default: {
                return 0;
            }
        }
    }

    @Override public int getDrivingLeft(List<LogRecord> events) {
        return Math.max(0, getLengthOfState(DriverState.Driving, events) - getSum(events, DriverState.Driving));
    }

    @Override public int getOnDutyLeft(List<LogRecord> events) {
        // Starts from getFullSum, then adds back sleeper time from getSum with the 420 argument,
        // the oil-field waiting sum and the split sum.
        return Math.max(0, getLengthOfState(DriverState.OnDuty, events) -
                getFullSum(events) + getSum(events, DriverState.SleepingBerth, 7*60) + getOilFieldWaitingSum(events) + getSplitSum(events));
    }

    @Override
    public int getOffDutyLeft(List<LogRecord> events) {
        if (events.size() == 0)
            return 0;

        int prior_SB_7 = getSumWithNoLast(events, mFilerSB_7);

        // Last off duty event is where time extra time should be taken from
        int lastOFF = lastIfState(events, DriverState.OffDuty);

        int penUltimate = getPenUltimateOffOrSB(events);

        // The first estimate applies when prior_SB_7 is above 0. It is 600 minus prior_SB_7 capped
        // at 480, minus penUltimate unless penUltimate exceeds 600 - prior_SB_7, minus lastOFF;
        // otherwise it is 600. The second estimate is 600 - penUltimate - lastOFF. Example:
        // prior_SB_7 480, penUltimate 480 and lastOFF 60 give 600 - 480 - 0 - 60 = 60 and 600 -
        // 480 - 60 = 60.
        return Math.max(0, Math.min(
                (prior_SB_7 > 0) ? getLengthOfState(DriverState.OffDuty, events) - (prior_SB_7 > 8*60 ? 8*60 : prior_SB_7) - (penUltimate > (getLengthOfState(DriverState.OffDuty, events) - prior_SB_7) ? 0 : penUltimate) - lastOFF : getLengthOfState(DriverState.OffDuty, events),
                ((penUltimate > 0) ? getLengthOfState(DriverState.OffDuty, events) - penUltimate : getLengthOfState(DriverState.OffDuty, events)) - lastOFF));
    }

    /**
     * Walks backward summing the off-duty and sleeper run that ends just before the final record,
     * and returns 0 for fewer than two records.
     */
    private int getPenUltimateOffOrSB(List<LogRecord> events) {
        if (events.size() < 2)
            return 0;

        int result = 0;
        if (events.size() > 1) {
            boolean stillOff = true;

            for (int i = events.size() - 1; i >= 0; i--) {
                if (i != (events.size() - 1)) {
                    if (stillOff && (events.get(i).getDriverState() == DriverState.OffDuty || events.get(i).getDriverState() == DriverState.SleepingBerth)) {
                        result += events.get(i).getLength();
                    } else {
                        stillOff = false;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int getSBLeft(List<LogRecord> events) {
        if (events.size() == 0)
            return 0;

        int priorSBOFF_2 = getSumOfAdjacentEntries(events);
        getSumWithNoLast(events, mFilerSB_2);
        int prior_SB_7 = getSumWithNoLast(events, mFilerSB_7);
        int lastSB = lastIfState(events, DriverState.SleepingBerth);
        int prior_OFF_2 = getLatestSumWithNoLast(events, mFilerOFF_2);

        // time1 subtracts a prior-rest credit from 600. The credit is 0 when priorSBOFF_2 is 0;
        // otherwise it is prior_SB_7 capped at 480, or if there is none, priorSBOFF_2 capped at
        // 180. Then lastSB is subtracted, and when prior_SB_7 is set, the adjacent off-duty run
        // too. Example: priorSBOFF_2 150, prior_SB_7 0 and lastSB 30 give 420.
        int time1 = getLengthOfState(DriverState.SleepingBerth, events) - (priorSBOFF_2 > 0 ? (prior_SB_7 > 0 ? (prior_SB_7 > 8*60 ? 8*60 : prior_SB_7) : (priorSBOFF_2 > (3*60) ? (3*60) : priorSBOFF_2)) : 0) - lastSB - (prior_SB_7 > 0 ? addAdjacentBreakTime(events) : 0);

        System.out.println("priorSBOFF_2: " + priorSBOFF_2);
        System.out.println("prior_SB_7: " + prior_SB_7);
        System.out.println("lastSB: " + lastSB);

        System.out.println("AdjacentBreakTime: " + addAdjacentBreakTime(events));
        System.out.println("lastSB + AdjacentBreakTime : " + (lastSB + addAdjacentBreakTime(events)));
        System.out.println("splitLength : " + time1);
        // With prior_OFF_2 100 and lastSB 30, time2 is 470, so the example returns min(420, 470) =
        // 420.
        int time2 = getLengthOfState(DriverState.SleepingBerth, events) - prior_OFF_2 - lastSB;
        System.out.println("off2PriorLength : " + time2);
        return Math.max(0, Math.min(time1, time2));
    }

    /**
     * Sums the rest run ending at the second-to-last record, but only when that record is OffDuty.
     */
    private int addAdjacentBreakTime(List<LogRecord> events) {
        int result = 0;
        if (events.size() > 1) {
            LogRecord pev = events.get(events.size() - 2);
            if (pev.getDriverState() == DriverState.OffDuty) {
                for (int i = events.size() - 2; i >= 0; i--) {
                    LogRecord lev = events.get(i);

                    if (lev.getDriverState() != DriverState.OffDuty && lev.getDriverState() != DriverState.SleepingBerth) {
                        break;
                    }

                    result += lev.getLength();
                }
            }
        }
        return result;
    }

    /**
     * Scans all but the final record, totalling each run of off-duty and sleeper records. A run's
     * total is added only when a non-rest record closes it, the total is at least 120, and it
     * exceeds the result so far. [OffDuty 150, Driving, SleepingBerth 200, Driving, last] gives
     * 150, then 350; a run still open at the end is never added.
     */
    private int getSumOfAdjacentEntries(List<LogRecord> events) {
        int result = 0;
        if (events.size() > 1) {

            int sum = 0;
            for (int i = 0; i < events.size() - 1; i++) {
                LogRecord ev = events.get(i);

                if (ev.getDriverState() == DriverState.OffDuty || ev.getDriverState() == DriverState.SleepingBerth) {
                    sum += ev.getLength();
                } else {
                    if (sum >= (2*60)) {
                        if (sum > result) {
                            result += sum;
                        }
                    }
                    sum = 0;
                }
            }
        }

        return result;
    }

    @Override
    public int getTimeToNextRest(List<LogRecord> events) {
        if (mNo30MinBrakes)
            return getUnrestLength();

        // An empty list reports the full 480.
        if (events.size() <= 0)
            return getUnrestLength();

        // getBreakTime is given the 480 window; a result of 300 leaves 180.
        int left = Math.max(0, getUnrestLength() - getBreakTime(events, getUnrestLength()));
        return left;
    }

    @Override
    public int getRestLeft(List<LogRecord> events) {
        if (mNo30MinBrakes)
            return getRestLength();

        // Example: 10 of break taken leaves 20.
        return Math.max(0, getRestLength() - getTotalBreakTaken(events, mFilterBreak));
    }

    @Override
    public int getRestLength() {
        return 30;
    }

    @Override
    public int getUnrestLength() {
        return 8*60;
    }
}
