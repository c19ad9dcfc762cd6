package com.syrabex.gorillatracks.utils.pdf;

import com.syrabex.gorillatracks.GorillaApplication;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Fills form fields of PDF files.
 */
public class PdfEditor {

    private static final String EDITED_SUFFIX = "_edited.pdf";

    /**
     * Writes value into the form field of the PDF at path, saved as a copy beside it (name.pdf
     * gives name_edited.pdf), and emits the copy's path. Fails with an IOException when the file
     * has no such field. The work runs on subscription.
     */
    public static Observable<String> replaceFieldAsync(final String path, final String field, final String value) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return replaceField(path, field, value);
            }
        });
    }

    private static String replaceField(String path, String fieldName, String value) throws IOException {
        if (!PDFBoxResourceLoader.isReady()) {
            // The standard fonts used to draw the field's appearance are read from the assets.
            PDFBoxResourceLoader.init(GorillaApplication.getmInstance());
        }
        File source = new File(path);
        String name = source.getName();
        int extension = name.toLowerCase().endsWith(".pdf") ? name.length() - 4 : name.length();
        File result = new File(source.getParentFile(), name.substring(0, extension) + EDITED_SUFFIX);

        PDDocument document = PDDocument.load(source);
        try {
            PDAcroForm form = document.getDocumentCatalog().getAcroForm();
            PDField field = form == null ? null : form.getField(fieldName);
            if (field == null) {
                throw new IOException("No field " + fieldName + " in " + path);
            }
            field.setValue(value);
            document.save(result);
        } finally {
            document.close();
        }
        return result.getPath();
    }
}
