/*
 * Shows the driver's document hub as two tabs. One layout lists the current user's DAILY_OTHER
 * documents with swipe-to-dismiss rows; the other holds category buttons, each of which pushes a
 * DocumentsCategoryListFragment. The add button runs a camera permission check through
 * TedPermission and then launches the camera, which writes into FilesHelper's full-size temp image
 * file. When the camera returns OK, onActivityResult reads that same temp file, renames and
 * resizes it, saves a big thumbnail and pushes DocumentCreateFragment with the new file name. The
 * temp file path links checkCameraPermissions to onActivityResult, and the request code ties the
 * camera result back to this fragment.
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
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.gorillatracks.utils.TextViewSwitcher;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class DocumentsCategoryFragment extends ContentFragment  implements View.OnClickListener {

    /**
     * Container shown for the ELD tab. setTab toggles it against mLayoutOther, so both must be
     * bound in onCreateView before setTab first runs.
     */
    private View mLayoutEld;
    private View mLayoutOther;
    /**
     * Click handler for the add button. It only starts the permission check; the capture itself
     * begins after permission is granted.
     */
    private View.OnClickListener mNewDoc = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkCameraPermissions();
        }
    };
    /**
     * Request code checked in onActivityResult, so only the camera launch started by this fragment
     * is handled here.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 523;

    /**
     * Re-enables the menu each time this fragment starts. DocumentsCategoryListFragment turns it
     * off while it is shown and back on when it stops.
     */
    @Override
    public void onStart() {
        super.onStart();
        setMenuEnabled(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates with an inflater from the activity rather than the one passed in. attachToRoot
        // is false because the fragment manager attaches the returned view.
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View view = factory.inflate(R.layout.fragment_documents_category, container, false);
        mLayoutEld = view.findViewById(R.id.lyt_eld);
        mLayoutOther = view.findViewById(R.id.lyt_other);

        // Two tabs with index 0 selected first. Selection index 0 maps to ELD and 1 to OTHER; any
        // other index changes nothing.
        TextViewSwitcher.create(new View[] {view.findViewById(R.id.tab_eld),
                view.findViewById(R.id.tab_others)}, 0,
                new TextViewSwitcher.OnSelected() {
                    @Override
                    public void onItemSelected(final int selected) {
                        switch (selected) {
                            case 0:
                                setTab(Tab.ELD);
                                break;
                            case 1:
                                setTab(Tab.OTHER);
                                break;
                        }
                    }

                    // Reselecting the current tab is ignored.
                    @Override
                    public void onSameItem(final int item) {

                    }
                });

        initDocumentCategoriesButtons(view);
        view.findViewById(R.id.btn_add_doc).setOnClickListener(mNewDoc);

        // The list shows the current user's DAILY_OTHER documents. The category is passed as its
        // enum ordinal, so the match depends on the declaration order of DocumentCategory.
        ListView listView = (ListView) view.findViewById(R.id.list_documents);
        try {
            final DocumentsAdapter listViewAdapter = new DocumentsAdapter(getActivity(),
                    DocumentHelper.queryDocuments(RulesHolder.getInstance().getCurrentUserId(),
                            DocumentCategory.DAILY_OTHER.ordinal()));
            listView.setAdapter(listViewAdapter);

            // Raw-typed touch listener wrapping the ListView. The removal and click listeners
            // below query, process and undo its pending dismisses.
            final SwipeToDismissTouchListener touchListener = new SwipeToDismissTouchListener<>(
                    new ListViewAdapter(listView)
            );

            listViewAdapter.setOnItemRemoveClick(new OnItemRemoveClick() {
                @Override
                public void onItemRemoveClick(final int position) {
                    // Ignores a stale position: a position at or past the current count, for
                    // example 3 when only 3 rows remain, does nothing.
                    if (listViewAdapter.getCount() > position) {
                        EldDocument document =
                                listViewAdapter.getItem(position);
                        // Removal order: the stored document is removed asynchronously first, then
                        // pending swipe dismisses are processed, and only then is the row dropped
                        // from the adapter.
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
                    // While a swipe is pending, a tap undoes it instead of opening the document.
                    // Otherwise the tapped document opens in DocumentViewFragment.
                    if (touchListener.existPendingDismisses()) {
                        touchListener.undoPendingDismiss();
                    } else {
                        doPreview(listViewAdapter.getItem(position).getId());
                    }
                }
            });
        } catch (SQLException e) {
            // On a query failure the trace is printed and the list is left without an adapter. The
            // view is still returned, and the tabs and category buttons still work.
            e.printStackTrace();
        }

        // Shows the ELD layout first, matching the switcher's initial index 0.
        setTab(Tab.ELD);
        return view;
    }

    /**
     * Every category button uses this fragment as its listener, and onClick tells them apart by
     * view id.
     */
    private void initDocumentCategoriesButtons(View view) {
        view.findViewById(R.id.btn_category_delivery_receipts).setOnClickListener(this);
        view.findViewById(R.id.btn_category_dispatch_records).setOnClickListener(this);
        view.findViewById(R.id.btn_category_bills_of_lading).setOnClickListener(this);
        view.findViewById(R.id.btn_category_weights_tickets).setOnClickListener(this);
        view.findViewById(R.id.btn_category_receipts).setOnClickListener(this);
        view.findViewById(R.id.btn_category_communications_records).setOnClickListener(this);
        view.findViewById(R.id.btn_category_other).setOnClickListener(this);
    }

    /**
     * For ELD or OTHER exactly one of the two layouts is visible; a null tab hides both.
     */
    private void setTab(Tab tabIndex) {
        mLayoutEld.setVisibility(Tab.ELD.equals(tabIndex) ? View.VISIBLE : View.GONE);
        mLayoutOther.setVisibility(Tab.OTHER.equals(tabIndex) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for this fragment's request code is handled. Cancelled or other
        // results go straight to the superclass call below.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The camera wrote its image into this temp file through EXTRA_OUTPUT in
            // checkCameraPermissions, so both calls must resolve to the same file.
            File file = FilesHelper.getFullImageTempFile(getContext());
            String newFileName = FilesHelper.getFileName();

            final Observable<ImageModificationOptions> imageObservable =
                    FilesHelper.renameResizeImageFile(getContext(), file,
                            newFileName, new ImageModificationOptions());
            // A null observable means the resize could not be set up. It is only logged, and no
            // document screen opens.
            if (imageObservable == null) {
                Log.e("Image resize", "failed to create image resize observable");
            } else {
                imageObservable.subscribe(new Observer<ImageModificationOptions>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onNext(ImageModificationOptions imgOpt) {
                        // Saves the big thumbnail before pushing DocumentCreateFragment for
                        // DAILY_OTHER with the renamed file's name. A NullPointerException here,
                        // such as from a null image file or a null context after detaching, is
                        // only printed.
                        try {
                            FilesHelper.saveBigThumb(getContext(), imgOpt.getImageFile().getName());
                            startFragmentWithStacking(DocumentCreateFragment.create(DocumentCategory.DAILY_OTHER,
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

    /**
     * Maps each category button to its category list. The "other" button opens DAILY_ELD_OTHER,
     * not the DAILY_OTHER set listed on this screen. Ids not listed do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_category_delivery_receipts: {
                startFragmentWithStacking(DocumentsCategoryListFragment.create(DocumentCategory.DELIVERY_RECEIPT));
            } break;
            case R.id.btn_category_dispatch_records: {
                startFragmentWithStacking(DocumentsCategoryListFragment.create(DocumentCategory.DISPATCH_RECORD));
            } break;
            case R.id.btn_category_bills_of_lading: {
                startFragmentWithStacking(DocumentsCategoryListFragment.create(DocumentCategory.BILL_OF_LADING));
            } break;
            case R.id.btn_category_receipts: {
                startFragmentWithStacking(DocumentsCategoryListFragment.create(DocumentCategory.RECEIPT));
            } break;
            case R.id.btn_category_weights_tickets: {
                startFragmentWithStacking(DocumentsCategoryListFragment.create(DocumentCategory.WEIGHT_TICKET));
            } break;
            case R.id.btn_category_communications_records: {
                startFragmentWithStacking(DocumentsCategoryListFragment.create(DocumentCategory.COMMUNICATION_RECORD));
            } break;
            case R.id.btn_category_other: {
                startFragmentWithStacking(DocumentsCategoryListFragment.create(DocumentCategory.DAILY_ELD_OTHER));
            } break;
        }
    }

    @Override
    public int getTitle() {
        return R.string.fragment_documents_category_title;
    }

    /**
     * Selects which of the two layouts setTab shows.
     */
    enum Tab {ELD, OTHER}

    /**
     * Requests CAMERA through TedPermission with a denied message set. The capture starts only
     * when permission is granted.
     */
    private void checkCameraPermissions() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can take pictures, an error alert is shown instead of launching the
                // camera.
                if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    // The authority is the app package name plus ".fileprovider". It must match a
                    // FileProvider declared for this app, or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext()
                                    .getPackageName() + ".fileprovider",
                            FilesHelper.getFullImageTempFile(getContext()));

                    // On API level 21 and below, the intent gets read and write URI flags, and
                    // each activity that can handle it is granted the same access to photoURI
                    // explicitly.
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
                    // The camera writes the full-size image to the temp file behind photoURI
                    // instead of returning a thumbnail in the result intent. onActivityResult
                    // picks it up from there.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                } else {
                    DialogHelper.showAlert(getActivity(),
                            getString(R.string.error), getString(R.string.camera_not_found));
                }
            }

            // Denial is not handled here beyond the denied message configured below.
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
