/*
 * Groups a user's documents and ELD documents by day for the logbooks list, picks which daily ELD
 * documents to show, and opens stored files. getLogBooksAdapter and updateData share one grouping
 * pass that collects the days from both lists and wraps ELD documents in DocumentWrapper so both
 * kinds share the Document type. The pass then sorts each day's items by time and orders the days
 * newest first; getLogBooksAdapter builds a new adapter, while updateData passes the result into
 * an existing one. filterDailyDocs queries the current user's ELD documents in ascending day order
 * and caps how many are kept per day. showContent opens a local file through a FileProvider URI in
 * a chooser.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.j256.ormlite.stmt.Where;
import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.network.DocumentCategory;
import com.syrabex.gorillatracks.driverscreens.inspections.adapters.LogBooksAdapter;
import com.syrabex.gorillatracks.driverscreens.inspections.wrappers.DocumentWrapper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.FirebaseUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogbooksHelper {

    public static LogBooksAdapter getLogBooksAdapter(List<Document> documents,
                                                     List<EldDocument> eldDocuments, Context context) {

        // The set removes duplicate days, so each day gets exactly one bucket.
        final Set<String> days = new HashSet<>();
        Map<String,List<Document>> mDatedDocuments = new HashMap<>();

        for (Document d: documents) {
            days.add(d.getDay());
        }
        for (EldDocument d: eldDocuments) {
            days.add(d.getDay());
        }
        // Every bucket is created before any document is added, so the get calls below always find
        // a list.
        for (String key : days) {
            mDatedDocuments.put(key, new LinkedList<Document>());
        }
        for (Document d: documents) {
            mDatedDocuments.get(d.getDay()).add(d);
        }
        for (EldDocument d: eldDocuments) {
            // Wrapping lets ELD documents sit in the same Document-typed lists as ordinary
            // documents.
            mDatedDocuments.get(d.getDay()).add(new DocumentWrapper(d));
        }

        for (String key : days) {
            Collections.sort(mDatedDocuments.get(key), new Comparator<Document>() {
                @Override
                public int compare(Document a, Document b) {
                    // Items within a day are ordered by ascending time.
                    return a.getTime().compareTo(b.getTime());
                }
            });
        }
        // Days are sorted as strings and then reversed, so the list is newest first only when the
        // day text sorts chronologically.
        LinkedList<String> days2 = new LinkedList<>(days);
        Collections.sort(days2);
        Collections.reverse(days2);

        return new LogBooksAdapter(context, days2, mDatedDocuments);
    }


    /**
     * Returns all ELD documents of userId in ascending day order; the DAILY_OTHER category is
     * excluded only when type is exactly one DAILY_DOC, and any other list keeps every category.
     */
    public static List<EldDocument> queryDocuments(List<DocumentType> type , long userId) throws SQLException{
        Where<EldDocument, Long> where = DatabaseProvider.getInstance().getEldDocumentDao().
                queryBuilder().orderBy("day", true).where()
                .eq("idOwner", userId);
        if (type.size() == 1 && type.get(0).equals(DocumentType.DAILY_DOC)) {
            where.and().ne("category", DocumentCategory.DAILY_OTHER.ordinal());
        }
        return where.query();
    }

    public static LinkedList<EldDocument> filterDailyDocs(List<DocumentType> type ) {
        LinkedList<EldDocument> result = new LinkedList<>();
        // Without DAILY_DOC in type, no query runs and an empty list is returned.
        if (type.size() > 0 && type.contains(DocumentType.DAILY_DOC)) {
            try {
                List<EldDocument> last = queryDocuments(type, RulesHolder.getInstance().getCurrentUserId() );
                if (!last.isEmpty()) {
                    // prev starts at the first document's day, so the first document takes the
                    // same-day branch and is counted.
                    Calendar prev = DateFormatter.getDateFromDateStr(last.get(0).getDay());
                    int count = 0;
                    EldDocument other = null;
                    for (EldDocument document : last) {
                        Calendar curr = DateFormatter.getDateFromDateStr(document.getDay());
                        // Days are matched by day of year alone, comparing each document only with
                        // the day of the document before it.
                        if (curr.get(Calendar.DAY_OF_YEAR) == prev.get(Calendar.DAY_OF_YEAR)) {
                            // The first seven documents of a day are kept; later ones overwrite
                            // other, so only the last extra survives. For example, nine on one day
                            // keep documents one to seven and nine, and document eight is dropped.
                            if (count < 7) {
                                result.add(document);
                                count++;
                            } else {
                                other = document;
                            }
                        } else {
                            // On a new day, the previous day's pending extra is added before the
                            // new day's first document, and the count restarts at one.
                            prev = DateFormatter.getDateFromDateStr(document.getDay());
                            if (other != null) {
                                result.add(other);
                            }
                            other = null;
                            result.add(document);
                            count = 1;
                        }
                    }

                    // Adds the pending extra for the final day, which no later day change would
                    // add.
                    if (other != null) {
                        result.add(other);
                    }

                }
            } catch (SQLException e) {
                // A failed query is printed, and the list, still empty because the query threw
                // before any add, is returned.
                e.printStackTrace();
            }
        }

        return result;
    }

    public static void showContent(String localpath, Context context, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The authority is the package name plus ".fileprovider", which must match the
        // FileProvider declared for the app.
        Uri at = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".fileprovider",
                new File(Uri.parse(localpath).toString()));

        intent.setDataAndType(at,mime);
        // The viewer chosen from the chooser gets read access to the content URI through this
        // flag.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, "Open File");
        try {
            // The open event is logged only if starting the chooser did not throw; when no app can
            // handle it, an alert is shown instead.
            context.startActivity(chooser);
            FirebaseUtils.logEvent(LogbooksHelper.class.getSimpleName(),
                    "Opened file: " + localpath + " of type" + mime, "open_file");
        } catch (ActivityNotFoundException e) {

            DialogHelper.showAlert(context, context.getString(R.string.workorder_dialog_nopdf_title),
                    context.getString(R.string.workorder_dialog_nopdf_message));
        }
    }


    /**
     * Uses the same day grouping and ordering as getLogBooksAdapter, but gives the result to an
     * existing adapter instead of creating one.
     */
    public static void updateData (LogBooksAdapter adapter, List<Document> documents,
                                   List<EldDocument> eldDocuments) {

        final Set<String> days = new HashSet<>();
        Map<String,List<Document>> mDatedDocuments = new HashMap<>();


        for (Document d: documents) {
            days.add(d.getDay());
        }
        for (EldDocument d: eldDocuments) {
            days.add(d.getDay());
        }
        for (String key : days) {
            mDatedDocuments.put(key, new LinkedList<Document>());
        }
        for (Document d: documents) {
            mDatedDocuments.get(d.getDay()).add(d);
        }
        for (EldDocument d: eldDocuments) {
            mDatedDocuments.get(d.getDay()).add(new DocumentWrapper(d));
        }

        for (String key : days) {
            Collections.sort(mDatedDocuments.get(key), new Comparator<Document>() {
                @Override
                public int compare(Document a, Document b) {
                    return a.getTime().compareTo(b.getTime());
                }
            });
        }
        LinkedList<String> days2 = new LinkedList<>(days);
        Collections.sort(days2);
        Collections.reverse(days2);
        adapter.setdata(days2, mDatedDocuments);
    }

}
