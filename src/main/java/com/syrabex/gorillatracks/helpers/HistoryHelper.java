/*
 * Queries the work orders of one mechanic whose state is set and equals CLOSED or APPROVED, with
 * the state stored as an enum ordinal. Both methods build the same where clause through the
 * work-order DAO and differ only in taking a boxed or a primitive id.
 */
package com.syrabex.gorillatracks.helpers;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import java.sql.SQLException;
import java.util.List;

public class HistoryHelper
{
	public HistoryHelper()
	{
	}

	/**
	 * Returns an empty list when no order matches.
	 */
	public static List<WorkOrder> getData(Long id) throws SQLException
	{
		Dao<WorkOrder, Long> woDao = DatabaseProvider.getInstance().getWorkOrderDao();
		QueryBuilder<WorkOrder, Long> qbOrder = woDao.queryBuilder();
		Where<WorkOrder, Long> where = qbOrder.where();
		where.and(where.eq("idMechanic", id), where.isNotNull("state"), where.or(where.eq("state", WorkOrderState.CLOSED.ordinal()), where.eq("state", WorkOrderState.APPROVED.ordinal())));

		List<WorkOrder> workOrders = where.query();
		return workOrders;
	}

	public static List<WorkOrder> getWorkOrders(long currentUserId) throws SQLException
	{
		Dao<WorkOrder, Long> dao = DatabaseProvider.getInstance().getWorkOrderDao();
		QueryBuilder<WorkOrder, Long> qbBuilder = dao.queryBuilder();
		Where<WorkOrder, Long> where = qbBuilder.where();

		// Because the match is on ordinals, reordering the WorkOrderState constants would change
		// which rows are returned.
		List<WorkOrder> list = where.and(where.eq("idMechanic", currentUserId), where.isNotNull("state"), where.or(where.eq("state", WorkOrderState.CLOSED.ordinal()), where.eq("state", WorkOrderState.APPROVED.ordinal()))).query();
		return list;
	}
}
