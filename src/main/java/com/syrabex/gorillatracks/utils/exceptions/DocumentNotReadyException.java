/*
 * Unchecked exception whose message names the path of a document that was accessed before it was
 * ready.
 */
package com.syrabex.gorillatracks.utils.exceptions;

public class DocumentNotReadyException extends RuntimeException {
    private static final long serialVersionUID = -140502772896833477L;

    public DocumentNotReadyException(String documentPath) {
        super("Document is not ready at: " + documentPath);
    }
}
