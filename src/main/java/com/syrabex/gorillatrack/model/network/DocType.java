/*
 * Gson-mapped description of a document type: a short name, a sort order, a full name and a group.
 * Document and EldDocumentWithComplexType read its name.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class DocType {
    @SerializedName("name")
    private String mName;

    @SerializedName("order")
    private Integer mOrder;

    @SerializedName("fullName")
    private String mFullName;

    @SerializedName("documentGroup")
    private String mDocumentGroup;

    public String getName() {
        return mName;
    }

    public Integer getOrder() {
        return mOrder;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getDocumentGroup() {
        return mDocumentGroup;
    }
}
