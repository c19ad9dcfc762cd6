/*
 * Lists the current user's recent documents of the types passed to create in an expandable list,
 * and opens a tapped document's file in an external viewer. The types travel as a serialized array
 * in the arguments; onCreate reads them, and they then drive the title, the filtering and whether
 * the redownload button appears. Documents come from the current user's last documents and are
 * kept when their type was requested and their day falls within a window. That window is longer
 * for the four Canadian cycle rules. LogbooksHelper builds the adapter, which calls back through
 * OnPdfListener. For daily logs, a redownload button runs GetDocumentsTask and refilters the
 * results into the same adapter.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.docs.DocsFragment;
import com.syrabex.gorillatracks.docs.DocsLoadingFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.adapters.LogBooksAdapter;
import com.syrabex.gorillatracks.driverscreens.inspections.tasks.GetDocumentsTask;
import com.syrabex.gorillatracks.helpers.LogbooksHelper;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.pdf.PdfEditor;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class LogbooksFragment extends ContentFragment implements OnPdfListener {


    private static final String KEY_DOCUMENTS_TYPE_TO_SHOW = "documentsToShow";
    /**
     * Name of the PDF form field whose value showPdfContentReplaceDisplayDate replaces with the
     * display date.
     */
    private static final String DATE_FIELD_NAME = "field1";

    private List<DocumentType> mDocumentsToShow;
    private LogBooksAdapter mAdapter = null;

    /**
     * The varargs array is stored as a single Serializable value. Calling this with no types
     * stores an empty array, so no document passes the type filter.
     */
    public static LogbooksFragment create(DocumentType... howManyDaysBack) {
        LogbooksFragment fragment = new LogbooksFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_DOCUMENTS_TYPE_TO_SHOW,
                howManyDaysBack);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DocumentType[] howManyDaysBack = (DocumentType[]) getArguments()
                .getSerializable(KEY_DOCUMENTS_TYPE_TO_SHOW);
        // A missing argument becomes an empty list, which the rest of the class reads as "show
        // nothing" rather than null.
        mDocumentsToShow = howManyDaysBack == null ? new LinkedList<>() : Arrays.asList(howManyDaysBack);
    }


    @Override
    public int getTitle() {
        // Only the first requested type picks the title. Types other than the three listed, and an
        // empty list, fall back to the generic logbooks title.
        if(mDocumentsToShow != null && mDocumentsToShow.size() >= 1)
            switch (mDocumentsToShow.get(0)){
                case DAILY_LOG: return R.string.fragment_title_daily_logs;
                case DVIR: return R.string.fragment_title_dvirs;
                case DAILY_DOC: return R.string.fragment_title_daily_docs;
                default: break;
            }
        return R.string.fragment_inspections_logbooks_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_inspction_logbooks,
                container, false);

        ExpandableListView list = view.findViewById(R.id.list);
        TextView errorText = view.findViewById(R.id.tv_no_data_available);

        final LinkedList<EldDocument> allDailyDocs = LogbooksHelper.filterDailyDocs(mDocumentsToShow);

        // Works on a copy of the user's last documents; filterDocuments only reads it.
        LinkedList<Document> filtered = new LinkedList<>(RulesHolder.getInstance().getCurrentUser().getLastDocuments());
        final LinkedList<Document> dataForAdapter = filterDocuments(filtered, new LinkedList<>());

        if(dataForAdapter.isEmpty()){
            errorText.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }else {
            errorText.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }


        mAdapter = LogbooksHelper.getLogBooksAdapter(dataForAdapter, allDailyDocs, getActivity());
        // The adapter calls onPdf when a row asks for its file. The link is cleared in
        // onDestroyView.
        mAdapter.setPdfListener(this);

        list.setAdapter(mAdapter);

        // Expand all groups
        for (int i = 0; i < mAdapter.getGroupCount(); i++)
            list.expandGroup(i);


        if(dataForAdapter.isEmpty()){
            list.setVisibility(View.GONE);
            view.findViewById(R.id.tv_no_data_available).setVisibility(View.VISIBLE);
        }

        // The redownload button is shown only when the first requested type is DAILY_LOG.
        if(!mDocumentsToShow.isEmpty() && mDocumentsToShow.get(0) == DocumentType.DAILY_LOG){
            view.findViewById(R.id.btn_redownload).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_redownload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncLatestDocuments();
                }
            });
        }

        return view;
    }

    /**
     * Appends the documents that pass both filters into dataForAdapter, in their original order,
     * and returns that same list.
     */
    private LinkedList<Document> filterDocuments(LinkedList<Document> documents, LinkedList<Document> dataForAdapter) {
        // The four Canadian cycle rules use the fourteen-day cutoff string; every other rule uses
        // the eight-day one.
        final String dateString = RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_70_7_NORTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_70_7_SOUTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_120_14_NORTH
                || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_120_14_SOUTH ?

                DateFormatter.getFourteenDaysWindowDateString() : DateFormatter.getEightDaysWindowDateString();

        for (Document doc : documents) {
            // The day is compared as a string, so a document passes when its day sorts at or after
            // the cutoff. This matches date order only while both strings share the same
            // zero-padded, year-first layout.
            if(mDocumentsToShow.contains(doc.getType()) &&
                    doc.getDay().compareTo(dateString) >= 0)
                dataForAdapter.add(doc);
        }
        return dataForAdapter;
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the adapter's reference back to this fragment once the fragment's view is
        // destroyed.
        mAdapter.setPdfListener(null);
    }

    @Override
    public void onPdf(int iGroup, int iChild) {
        final Context context = getContext();
        Document document = mAdapter.getDocument(iGroup, iChild);
        String displayDate = DateFormatter.getDateForPdf(DateFormatter.getDateFromDateStr(mAdapter.getGroup(iGroup).toString()));
        String filePath = document.getFileName();
        if (filePath == null) { // No document
            DialogHelper.showAlert(context, context.getString(R.string.workorder_dialog_nopdffile_title),
                    context.getString(R.string.workorder_dialog_nopdffile_message));
        } else {
            showDocumentContent(context, displayDate, document);
        }
    }


    private void showDocumentContent(Context context, String displayDate, Document document) {
        DocumentType type = document.getType();

        // The stored name is resolved to a local file. If that file is absent, the user sees an
        // alert and nothing is opened.
        File file = FilesHelper.getFileByName(context, document.getFileName());
        if (!file.exists()) {
            DialogHelper.showAlert(context, context.getString(R.string.logbooks_fragment_file_not_found_title),
                    context.getString(R.string.logbooks_fragment_file_not_found_message));
            return;
        }

        // DAILY_DOC files are opened as images; every other type is opened as PDF.
        String mimeType = document.getType() == DocumentType.DAILY_DOC ? "image/*" : "application/pdf";
        String fileUri = FilesHelper.getFileURI(file).getPath();
        // Every listed type opens the file the same way. Types not listed in this switch open
        // nothing.
        switch (type) {
            case DAILY_DOC:
                LogbooksHelper.showContent(fileUri, context, mimeType);
                break;
            case DAILY_LOG:
            case INCOMPLETE_DAILY_LOG:
                LogbooksHelper.showContent(fileUri, context,mimeType);
                break;
            case DVIR:
                LogbooksHelper.showContent(fileUri, context, mimeType);
                break;
        }
    }

    /**
     * The field is replaced on a new thread and the result is delivered on the main thread; the
     * observer hides the progress on every outcome.
     */
    private void showPdfContentReplaceDisplayDate(String fileUri, String displayDate, String mimeType) {
        showProgress();
        PdfEditor.replaceFieldAsync(fileUri, DATE_FIELD_NAME, displayDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(getPdfObserver(getContext(), mimeType));
    }

    /**
     * The second argument is passed straight through to showContent as the mime type, together
     * with the URI of the edited file.
     */
    private Observer<String> getPdfObserver(final Context activity, final String extension) {
        return new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String uri) {
                hideProgress();
                LogbooksHelper.showContent(uri, activity, extension);
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                DialogHelper.showAlert(activity, activity.getString(R.string.workorder_dialog_errpdf_title),
                        activity.getString(R.string.workorder_dialog_errpdf_message));
            }

            @Override
            public void onComplete() {
                hideProgress();
            }
        };
    }

    /**
     * Refetches the documents with a progress message. On success the adapter is refilled in
     * place; on error the failure is handled and DocsFragment is pushed onto the back stack.
     */
    private void syncLatestDocuments(){
        showProgress(getString(R.string.fetching_docs_progress_msg));

        addSubscription(GetDocumentsTask.create(getActivity(), true), new ResourceObserver<Boolean>(){

            @Override
            public void onComplete() {
                hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                hideProgress();
                handleError(e);
                startFragmentWithStacking(new DocsFragment());

                Log.w(DocsLoadingFragment.class.getSimpleName(), "Error loading documents. " + e.getMessage());
            }

            @Override
            public void onNext(Boolean needRedirect) {
                hideProgress();
                // Repeats the filtering done in onCreateView on the updated document list, so the
                // type filter and the day cutoff stay the same.
                LinkedList<Document> filtered = new LinkedList<>(RulesHolder.getInstance().getCurrentUser().getLastDocuments());
                final LinkedList<Document> dataForAdapter = filterDocuments(filtered, new LinkedList<>());
                final LinkedList<EldDocument> allDailyDocs = LogbooksHelper.filterDailyDocs(mDocumentsToShow);
                LogbooksHelper.updateData(mAdapter, dataForAdapter, allDailyDocs);
                mAdapter.notifyDataSetChanged();
                // The result can arrive after the view is gone, so the visibility of the list and
                // the empty text is updated only while a root view exists.
                View root = getView();
                if (root != null) {
                    boolean empty = dataForAdapter.isEmpty();
                    root.findViewById(R.id.list).setVisibility(empty ? View.GONE : View.VISIBLE);
                    root.findViewById(R.id.tv_no_data_available).setVisibility(empty ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

}
