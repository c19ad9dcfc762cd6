/*
 * Finds a cut-point index in the record list, and calculateCP returns the records after it. The
 * first rule takes a rest record of 600 or more, or shorter rest records in one run summing to
 * 600. calculateSleeperBerth then looks for a split: a sleeper record of 420 up to 600 paired with
 * a break run of at least 120, together reaching 600. The larger index wins, and the cut point
 * then slides forward over directly following rest records. skipEvent passes the split's break run
 * from getSplit to calculateCP.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyCPCounter implements CPCounter {

    private final static int SPLIT_THRESHOLD = 24*60;
    /**
     * Reset by calculateSleeperBerth and set by getSplit, so it reflects only the latest
     * calculation.
     */
    private int skipEvent = -1;

    public PropertyCPCounter() {

    }

    /**
     * Example: [Driving, OffDuty 300, SleepingBerth 350] reaches 650 at index 2, so the first rule
     * gives 2.
     */
    @Override public int getCP(List<LogRecord> events) {
        int result = -1;

        int i = 0;

        int off = 0;
        for (LogRecord event : events) {
            if (event.getDriverState() == DriverState.OffDuty ||
                    event.getDriverState() == DriverState.SleepingBerth) {

                // Records of 600 or more set the cut point by themselves and are left out of off,
                // which keeps adding shorter records around them within the run.
                if (event.getLength() >= 10*60) {
                    result = i;
                } else {
                    off += event.getLength();
                }
                if (off >= 10*60) {
                    result = i;
                }
            } else {
                off = 0;
            }
            i++;
        }

        // now we have cutPoint according to rule 1, let's try to compute according to cases 2-3
        int secondCase = calculateSleeperBerth(events);
        result = Math.max(result, secondCase);

        // added plus one OFF event if they after our CP
        boolean slidingDown = true;
        int j = 0;
        // When no rule matched, result is -1, so leading rest records are taken: [OffDuty,
        // SleepingBerth, Driving] gives 1.
        for (LogRecord event : events) {
            if (slidingDown && j >= result) {
                if ((event.getDriverState() == DriverState.OffDuty ||
                        event.getDriverState() == DriverState.SleepingBerth)) {
                    result = j;
                } else {
                    slidingDown = false;
                }
            }
            j++;
        }

        return result;
    }

    /**
     * Sleeper candidates are SleepingBerth records of 420 up to 600, keyed by index. Break runs
     * are off-duty and sleeper records under 600 that are not candidates, keyed by the index where
     * their sum reached 120. Example: [Driving 60, OffDuty 150, Driving 100, SleepingBerth 480,
     * OffDuty 30] gives sleepers {3: 480} and breaks {1: 150}. These pair up, so getSplit returns
     * 1 and skipEvent becomes 1.
     */
    private int calculateSleeperBerth(List<LogRecord> events) {
        skipEvent = -1;

        Map<Integer, Integer> eventsSleeper = new HashMap<>();
        Map<Integer, Integer> eventsBreak = new HashMap<>();

        int i = 0;

        int off = 0;
        int splits =  -1;
        for (LogRecord event : events) {
            if (event.getLength() >= 7*60 &&  event.getLength() < 10*60) {
                if (event.getDriverState() == DriverState.SleepingBerth) {
                    if (!eventsSleeper.containsKey(i)) {
                        eventsSleeper.put(i, event.getLength());
                    }
                }
            }

            if (event.getLength() < 10*60 &&
                    (event.getDriverState() == DriverState.OffDuty || event.getDriverState() == DriverState.SleepingBerth)) {
                if (!eventsSleeper.containsKey(i)) {
                    off += event.getLength();
                    // splits keeps the latest index where a run reached 120 and is not cleared
                    // when a run ends.
                    if (off >= 2*60) {
                        splits = i;
                    }
                }
            }

            // A run closes at any non-rest record or at the final record; an existing key is never
            // overwritten.
            if (event.getDriverState() != DriverState.SleepingBerth && event.getDriverState() !=  DriverState.OffDuty || i == events.size() - 1) {
                if (!eventsBreak.containsKey(splits) && splits > -1) {
                    eventsBreak.put(splits, off);
                }
                off = 0;
            }

            i++;
        }

        return getSplit(eventsSleeper, eventsBreak);
    }

    private boolean isEventsValid(int off, int sleeper) {
        return (off + sleeper >= 10*60);
    }

    /**
     * Returns the lower index of the latest pair whose break run plus sleeper length reaches 600,
     * e.g. 480 + 120. The result is -1 when there is no sleeper candidate.
     */
    private int getSplit(Map<Integer, Integer> eventsSleeper, Map<Integer, Integer> eventsBreak) {
        if (eventsSleeper.isEmpty())
            return -1;

        List<Integer> eventPossibleVariants = new ArrayList<>();
        Map<Integer, Integer> eventsToSkip = new HashMap<>();

        for (int j : eventsSleeper.keySet()) {
            for (int i : eventsBreak.keySet()) {
                if (isEventsValid(eventsBreak.get(i), eventsSleeper.get(j))) {
                    eventPossibleVariants.add(Math.min(i,j));
                    // Keyed by the lower index; when pairs share one, the pair visited last in
                    // HashMap order decides the stored break index.
                    eventsToSkip.put(Math.min(i,j), i);
                }
            }
        }

        // -1 when no pair qualifies.
        int maxBreak = eventPossibleVariants.isEmpty() ? -1 : Collections.max(eventPossibleVariants);

        // With two or more candidates, the second-highest sleeper index replaces maxBreak when it
        // is larger or when maxBreak is 0. The keys are sorted first because HashMap order is
        // unspecified.
        if (eventsSleeper.size() > 1) {
            Set<Integer> keySet = eventsSleeper.keySet();
            List<Integer> keyList = new ArrayList<Integer>(keySet);

            Collections.sort(keyList);

            int prevBreak = keyList.get(keySet.size() - 2);

            if (prevBreak > maxBreak || (maxBreak == 0)) {
                maxBreak = prevBreak;
            }
        }

        // skipEvent takes the break-run index paired with the chosen index so calculateCP can flag
        // that run.
        if (!eventsToSkip.isEmpty() && eventsToSkip.containsKey(maxBreak)) {
            System.out.println("skipEvent added: " + skipEvent);
            skipEvent = eventsToSkip.get(maxBreak);
        }

        return maxBreak;
    }

    /**
     * Repeats getCP's search. It also flags split records on the passed-in records through
     * setSplitEvent, and returns only the records after the cut point.
     */
    public List<LogRecord> calculateCP(List<LogRecord> events) {
        System.out.println("calculateCP started");
        int result = -1;

        int i = 0;

        int off = 0;
        for (LogRecord event : events) {
            if (event.getDriverState() == DriverState.OffDuty ||
                    event.getDriverState() == DriverState.SleepingBerth) {

                if (event.getLength() >= 10*60) {
                    result = i;
                } else {
                    off += event.getLength();
                }
                if (off >= 10*60) {
                    result = i;
                }
            } else {
                off = 0;
            }
            i++;
        }

        // now we have cutPoint according to rule 1, let's try to compute according to cases 2-3
        int secondCase = calculateSleeperBerth(events);
        result = Math.max(result, secondCase);
        // This is the cut point before sliding; below, it is compared with secondCase to see
        // whether the split rule won, ties included.
        int bestCase = result;

        // added plus one OFF event if they after our CP
        boolean slidingDown = true;
        int j = 0;
        for (LogRecord event : events) {
            if (slidingDown && j >= result) {
                if ((event.getDriverState() == DriverState.OffDuty ||
                        event.getDriverState() == DriverState.SleepingBerth)) {
                    result = j;
                } else {
                    slidingDown = false;
                }
            }
            j++;
        }

        // checking if we used second or third case
        if (skipEvent > -1 && bestCase == secondCase) {
            events.get(skipEvent).setSplitEvent(true);

            // looking one way prev event
            boolean slidingDown1 = true;
            boolean slidingDown2 = true;
            // Walks back from skipEvent through consecutive rest records, for at most
            // events.size()/2 steps and never below index 0. For example, with 10 records and
            // skipEvent 7, it checks indices 7 down to 3.
            for (int k = 0; k < events.size()/2 && skipEvent - k >= 0; k++) {
                if (slidingDown1) {
                    if (events.get(skipEvent - k).getDriverState() == DriverState.OffDuty ||
                            events.get(skipEvent - k).getDriverState() == DriverState.SleepingBerth) {
                        events.get(skipEvent - k).setSplitEvent(true);
                    } else {
                        slidingDown1 = false;
                    }
                }

                if (slidingDown2) {
                    if (events.get(skipEvent - k).getDriverState() == DriverState.OffDuty ||
                            events.get(skipEvent - k).getDriverState() == DriverState.SleepingBerth) {
                        events.get(skipEvent - k).setSplitEvent(true);
                    } else {
                        slidingDown2 = false;
                    }
                }
            }
        }

        events = cutFromCP(events, result);

        return events;
    }

    /**
     * Copies records whose index exceeds cutPoint into a new list: -1 keeps all of them, and the
     * last index keeps none.
     */
    public List<LogRecord> cutFromCP(List<LogRecord> events, int cutPoint) {
        List<LogRecord> list = new LinkedList<>();

        int i = 0;
        for (LogRecord event : events) {
            if (i > cutPoint)
                list.add(event);
            i++;
        }

        return list;
    }

}
