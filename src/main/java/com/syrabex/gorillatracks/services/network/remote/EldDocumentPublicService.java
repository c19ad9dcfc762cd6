/*
 * Caller-facing document operations: a synchronous list, two deleteDocument overloads (one
 * reporting through an ApiCallback, one returning a boolean), and an upload taking a document, an
 * accident JSON string and a photo file.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.syrabex.gorillatrack.model.network.EldDocument;
import com.syrabex.gorillatrack.model.network.EldDocumentWithComplexType;
import com.syrabex.gorillatracks.services.network.ApiCallback;

import java.io.File;

import retrofit2.Response;

public interface EldDocumentPublicService {

    EldDocumentWithComplexType[] getDocuments();

    void deleteDocument(String serviceId, ApiCallback<Response<Void>> apiCallback);

    boolean deleteDocument(String serviceId);

    String sendDocument(EldDocument eldDocument, String accidentJson, File photo);
}
