/*
 * Contract for counters that derive one int, such as a record index, from log records.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import java.util.List;

public interface CPCounter
{
    int getCP(List<LogRecord> records);
}
