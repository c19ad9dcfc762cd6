/*
 * Lists the current user's documents of one DocumentCategory and lets the driver photograph a new
 * one for that category. The category arrives as an enum name in the arguments written by create
 * and is restored in onCreate. It then drives the title in onStart, the database query in
 * onCreateView and the category handed to DocumentCreateFragment. Rows support swipe-to-dismiss
 * with removal through SyncDataUtils, and taps open DocumentViewFragment. The add button runs the
 * same permission check, temp-file capture and rename-resize flow as the category hub, but saves a
 * regular thumbnail instead of a big one.
 */
package com.syrabex.gorillatracks.driverscreens.documents;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.app.fleetlocate.R;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.syrabex.gorillatrack.model.database.EldDocument;
import com.syrabex.gorillatrack.model.network.DocumentCategory;
import com.syrabex.gorillatracks.ContentFragment;
import com.syrabex.gorillatracks.driverscreens.documents.adapters.DocumentsAdapter;
import com.syrabex.gorillatracks.driverscreens.documents.adapters.ListViewAdapter;
import com.syrabex.gorillatracks.driverscreens.documents.adapters.OnItemRemoveClick;
import com.syrabex.gorillatracks.driverscreens.documents.adapters.SwipeToDismissTouchListener;
import com.syrabex.gorillatracks.helpers.DocumentHelper;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.image.ImageModificationOptions;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.DialogHelper;
import com.syrabex.gorillatracks.utils.FirebaseUtils;
import com.syrabex.gorillatracks.utils.SyncDataUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class DocumentsCategoryListFragment extends ContentFragment {

    /**
     * Restored in onCreate, which runs before onStart and onCreateView read it.
     */
    private DocumentCategory mCategory;
    private View.OnClickListener mNewDoc = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only starts the permission check; the capture begins after permission is granted.
            checkCameraPermissions();
        }
    };
    /**
     * Request code for this fragment's camera launch. onActivityResult ignores any other code,
     * including 523 used by DocumentsCategoryFragment.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 524;

    /**
     * Stores the category by enum name in the arguments, so it survives when the fragment is
     * re-created. The fragment must be built this way because onCreate reads the argument without
     * a check. A null category throws NullPointerException at name().
     */
    public static DocumentsCategoryListFragment create(DocumentCategory category) {
        final DocumentsCategoryListFragment fragment = new DocumentsCategoryListFragment();
        final Bundle b = new Bundle();
        b.putString(CATEGORY, category.name());
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Argument key shared by create and onCreate.
     */
    private static final String CATEGORY = "category";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // valueOf throws IllegalArgumentException on an unknown name, and getArguments is null
        // when the fragment was not built by create.
        mCategory = DocumentCategory.valueOf(getArguments().getString(CATEGORY));
        // Logs the open with the category name, for example "Opened Documents Category: RECEIPT"
        // for RECEIPT.
        FirebaseUtils.logEvent("DocumentsCategoryListFragment",
                "Opened Documents Category: " + mCategory.name(),
                "opened_document_category");
    }

    @Override
    public void onStart() {
        super.onStart();
        // The menu stays off while this list is shown and is turned back on in onStop.
        setMenuEnabled(false);

        // Sets the title per category. DAILY_ELD_OTHER and DAILY_OTHER both use the "other" title,
        // and any category not listed keeps the current title.
        switch (mCategory) {
            case DELIVERY_RECEIPT:
                getActivity().setTitle(R.string.document_category_delivery_receipts);
                break;
            case DISPATCH_RECORD:
                getActivity().setTitle(R.string.document_category_dispatch_revords);
                break;
            case BILL_OF_LADING:
                getActivity().setTitle(R.string.document_category_bills_of_lading);
                break;
            case RECEIPT:
                getActivity().setTitle(R.string.document_category_receipts);
                break;
            case WEIGHT_TICKET:
                getActivity().setTitle(R.string.document_category_weight_tickets);
                break;
            case COMMUNICATION_RECORD:
                getActivity().setTitle(R.string.document_category_communications_records);
                break;
            case DAILY_ELD_OTHER:
                getActivity().setTitle(R.string.document_category_other);
                break;
            case DAILY_OTHER:
                getActivity().setTitle(R.string.document_category_other);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuEnabled(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View view = factory.inflate(R.layout.fragment_documents_category_list,
                container, false);
        view.findViewById(R.id.btn_add_doc).setOnClickListener(mNewDoc);

        // Documents are queried for the current user by the category's ordinal, so the match
        // depends on the declaration order of DocumentCategory.
        ListView listView = (ListView) view.findViewById(R.id.list_documents);
        try {
            final DocumentsAdapter listViewAdapter = new DocumentsAdapter(getActivity(),
                    DocumentHelper.queryDocuments(RulesHolder.getInstance().getCurrentUserId(),
                            mCategory.ordinal()));
            listView.setAdapter(listViewAdapter);

            // Touch listener whose pending dismisses are queried, processed and undone by the
            // listeners below.
            final SwipeToDismissTouchListener touchListener = new SwipeToDismissTouchListener<>(
                    new ListViewAdapter(listView)
            );

            listViewAdapter.setOnItemRemoveClick(new OnItemRemoveClick() {
                @Override
                public void onItemRemoveClick(final int position) {
                    // A position at or past the count, for example 5 when there are five rows, is
                    // ignored.
                    if (listViewAdapter.getCount() > position) {
                        EldDocument document =
                                listViewAdapter.getItem(position);
                        // Removal order: the stored document is removed asynchronously, then
                        // pending dismisses are processed, then the row is dropped from the
                        // adapter.
                        SyncDataUtils.removeEldDocumentAsync(getActivity(),
                                document);
                        touchListener.processPendingDismisses();
                        listViewAdapter.remove(document);
                    }
                }
            });

            listView.setOnTouchListener(touchListener);
            listView.setOnScrollListener((AbsListView.OnScrollListener) touchListener.makeScrollListener());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                                        final int position, final long id) {
                    // A tap undoes a pending swipe if one exists; otherwise it opens the tapped
                    // document.
                    if (touchListener.existPendingDismisses()) {
                        touchListener.undoPendingDismiss();
                    } else {
                        doPreview(listViewAdapter.getItem(position).getId());
                    }
                }
            });
        } catch (SQLException e) {
            // A query failure prints the trace and returns the view with no adapter on the list.
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this fragment's successful capture is handled; other results go straight to the
        // superclass.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The same temp file the camera wrote to through EXTRA_OUTPUT in
            // checkCameraPermissions.
            File file = FilesHelper.getFullImageTempFile(getContext());
            String newFileName = FilesHelper.getFileName();

            final Observable<ImageModificationOptions> imageObservable =
                    FilesHelper.renameResizeImageFile(getContext(), file,
                            newFileName, new ImageModificationOptions());
            // A null observable means no resize runs. The failure is only logged, and no document
            // screen opens.
            if (imageObservable == null) {
                Log.e("Image resize", "failed to create image resize observable");
            } else {
                imageObservable.subscribe(new Observer<ImageModificationOptions>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onNext(ImageModificationOptions imgOpt) {
                        // Saves a regular thumbnail, then pushes DocumentCreateFragment with this
                        // list's category and the renamed file's name. A NullPointerException, for
                        // example from a null image file or a null context, is only printed.
                        try {
                            FilesHelper.saveThumb(getContext(), imgOpt.getImageFile().getName());
                            startFragmentWithStacking(DocumentCreateFragment.create(mCategory,
                                    imgOpt.getImageFile().getName()));
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        }
        // Runs for every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pushes the viewer for the given document id onto the back stack.
     */
    public void doPreview(Long docId) {
        startFragmentWithStacking(DocumentViewFragment.create(docId));
    }

    @Override
    public int getTitle() {
        return R.string.fragment_documents_category_title;
    }

    /**
     * Requests CAMERA through TedPermission. The capture starts only when permission is granted.
     */
    private void checkCameraPermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can take pictures, an error alert is shown instead.
                if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    // The authority must match the app's declared FileProvider, which is the
                    // package name plus ".fileprovider", or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext()
                                    .getPackageName() + ".fileprovider",
                            FilesHelper.getFullImageTempFile(getContext()));

                    // On API level 21 and below, read and write access to photoURI is added as
                    // intent flags and also granted to each matching activity's package.
                    if (Build.VERSION.SDK_INT <= 21) {
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        List<ResolveInfo> resInfoList = getActivity().getPackageManager()
                                .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            getActivity().grantUriPermission(packageName, photoURI,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    }
                    // The full-size image goes to the temp file behind photoURI, and
                    // onActivityResult reads it from there.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                } else {
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.error), getString(R.string.camera_not_found));
                }
            }

            // Denial is not handled here beyond the denied message set below.
            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }
        };
        TedPermission.with(getContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(getString(R.string.permission_denied_alert))
                .setPermissions(Manifest.permission.CAMERA)
                .check();
    }

}
