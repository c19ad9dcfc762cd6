/*
 * Adapts an ELD document to the Document type so both can be handled as one kind. Time and day are
 * copied once at construction, the type is set to DAILY_DOC, and location, category and file name
 * are read from the wrapped object on each call.
 */
package com.syrabex.gorillatracks.driverscreens.inspections.wrappers;

import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.network.DocumentCategory;

public class DocumentWrapper extends Document{

    private EldDocument eldDocument;

    public DocumentWrapper(EldDocument eldDocument) {
        this.eldDocument = eldDocument;
        this.setTime(eldDocument.getTime());
        this.setDay(eldDocument.getDay());
        this.setType(DocumentType.DAILY_DOC.ordinal());
    }

    public String getLocation() {
        return eldDocument.getLocation();
    }

    public DocumentCategory getCategory() {
        return eldDocument.getCategory();
    }

    @Override
    public String getFileName() {
        return eldDocument.getFileName();
    }
}
