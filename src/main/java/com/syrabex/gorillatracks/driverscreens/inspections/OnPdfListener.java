/*
 * Reports the group and child position of a document to open.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

public interface OnPdfListener {
    void onPdf(int groupPosition, int childPosition);
}
