/*
 * Shows the photos saved as custom dialog entries under DIALOG_ID as a grid grouped by day, and
 * lets the user take a photo, pick one from the gallery, or clear synchronised entries. The
 * EntryStatusObserver queries PnfProvider and maps each row through insertDbItem. fillItems then
 * rebuilds mData with day headers, and determineChanges tells the adapter what changed. A new
 * image is turned into JPEG bytes by a future, saved and pushed through DialogManager, and the
 * observer is recreated to reload the list. mData is the same list instance the adapter reads, so
 * it is changed in place and the adapter is then notified. Camera permission is checked in
 * onCreate, and the camera is only auto-started through the RunOnce wrapper.
 */
package de.belmeza.yellowfleetapp.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.RunOnce;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.ui.SlideshowHistoryFragment;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.model.DialogManager;
import de.belmeza.yellowfleetapp.forms.model.DialogResult;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.views.ClickRecyclerViewListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

/*
 *	This fragment displays all taken pictures and allows to make new ones.
 */
public class CameraFragment extends Fragment implements ClickRecyclerViewListener.ClickListener {
    /**
     * onImageDelivered looks up the fragment to reload by this tag, so the list only refreshes
     * after a save if the fragment was added to the activity under F_TAG.
     */
    static final String F_TAG = CameraFragment.class.getName() + "#tag";

    /**
     * The same id is written by DialogManager.save, filtered on by the observer and handed to the
     * slideshow, so all three must agree or new photos would not show up in this list.
     */
    public final static int DIALOG_ID = -15;

    /**
     * Bundle keys for the clear dialog, written by dialogClearSaveInstanceState and read back by
     * dialogClearCreated after recreation.
     */
    private static final String SAVED_STATE_CLEAR_WITH_ERRORS = "saved_state_clear_with_errors";
    private static final String SAVED_STATE_CLEAR_WITH_ERRORS_CHECKED = "saved_state_clear_with_errors_checked";
    private static final String SAVED_STATE_CLEAR_NOT_SYNCED = "saved_state_clear_not_synced";

    /**
     * The re-request callback in onPermissionResult launches only requestedPermissions[0], so the
     * first entry here is the permission actually requested.
     */
    private static final String[] MY_PERMISSIONS = new String[] {Manifest.permission.CAMERA};
	private static final String TAG = "CameraF";

	/**
	 * Both the permission-granted path and the empty-list path in fillItems start the camera
	 * through this wrapper, so the automatic launch happens at most once per fragment instance;
	 * the button and menu launch mShootPhoto directly.
	 */
	private final RunOnce mStartCamera = new RunOnce(() -> this.mShootPhoto.launch(null));

    /**
     * Selects rows with fragment = "1" and dialogid = DIALOG_ID, newest first, builds a fresh list
     * per load, adds one item per row via insertDbItem and hands the result to fillItems; the day
     * grouping in fillItems depends on this descending order.
     */
    private final EntryStatusObserver<ArrayList<CameraItem>> mObserver = new EntryStatusObserver<>(TAG, PnfProvider.URI,
            "fragment = ? AND dialogid = ? ", new String[]{"1",
            String.valueOf(DIALOG_ID)}, "inserttime DESC", ArrayList::new, this::insertDbItem, this::fillItems);

    // -------------------------------------------------------------------------------- START PERMISSION

    private final ActivityResultLauncher<Intent> mOpenPermissions = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Runs after the user returns from the system settings screen; if the camera permission is
        // still missing, the denial flow starts again, otherwise this callback does nothing.
        if (!Permissions.get().checkPermissionsGranted(requireContext(), MY_PERMISSIONS))
            onPermissionResult(false);
    });

    /**
     * A null result is treated the same as a denial.
     */
    private final ActivityResultLauncher<String> mCameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> onPermissionResult(result != null && result));

    private void onPermissionResult(boolean granted) {
        // On denial the helper gets three callbacks that receive the fragment as fm: ask for the
        // permission again, open the settings screen, or finish the activity.
        if (!granted)
            AuthenticationDialogs.onPermissionsResult(this,
                    MY_PERMISSIONS,
                    (fm, requestedPermissions) -> fm.mCameraPermission.launch(requestedPermissions[0]),
                    (fm, showPermissionsIntent) -> fm.mOpenPermissions.launch(showPermissionsIntent),
                    fm -> fm.requireActivity().finish());
        else
            mStartCamera.runSafe();
    }
    // -------------------------------------------------------------------------------- END PERMISSION

    // --------------------------------------------------------------------------------- START CAMERA
    private static ChainableFuture<byte[]> producePickedImage(Uri uri) {
        // Two stages: the first opens the URI only to read the EXIF orientation, defaulting to
        // ORIENTATION_UNDEFINED when the tag is missing; the second opens a new stream to decode
        // the bitmap, compresses it if needed, rotates it by that orientation and writes JPEG at
        // quality 85.
        return ChainableFuture.produceAsync(() -> new ExifInterface(Objects.requireNonNull(YellowFleetApp.getAppContext().getContentResolver().openInputStream(uri))).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED))
                .thenApplyAsync((orientation) -> {
                    final ByteArrayOutputStream tmp = new ByteArrayOutputStream();

                    try (InputStream stream = YellowFleetApp.getAppContext().getContentResolver().openInputStream(uri))
                    {
                        // A stream the bitmap factory cannot decode gives null and fails the
                        // future through requireNonNull; a false from compress fails it as well,
                        // and both end in the error branch of onImageDelivered.
                        if (!CameraUtils.rotateBitmap(CameraUtils.compressIfNecessary(Objects.requireNonNull(BitmapFactory.decodeStream(stream))), orientation).compress(Bitmap.CompressFormat.JPEG, 85, tmp))
                            throw new IllegalStateException("The image could not be saved into a byte array");
                    }

                    return tmp.toByteArray();
                });
    }

    /**
     * A false result means no photo was taken and nothing happens; otherwise the photo is read
     * into bytes asynchronously and passed to the same save path as a gallery pick.
     */
    private final Contracts.Registration<Void, Boolean> mShootPhoto = new Contracts.Registration<>(Contracts.ShootPhotoStd::new, result -> {
        if (!result) return;

        // Read the taken photo into a byte array
        onImageDelivered(ChainableFuture.produceAsync(() -> CameraUtils.photoToBytes(getContext())));
    });

    /**
     * The URI is null when the user leaves the picker without choosing an image, in which case
     * nothing is saved.
     */
    private final Contracts.Registration<String, Uri> mGetPhoto = new Contracts.Registration<>(() -> new ActivityResultContracts.GetContent(), uri -> {
        if (uri != null) {
            // The user picked the image from the gallery
            onImageDelivered(producePickedImage(uri));
        }
    });
    // --------------------------------------------------------------------------------- END CAMERA

    private List<CameraItem> mData;
    /**
     * Set in onViewCreated and onCreateView; fillItems and determineChanges use them, so the
     * observer's results must not arrive before the view exists.
     */
    private CameraAdapter mAdapter;
    private LinearLayout noPhotoLayout;

    public CameraFragment() {}

    // -------------------------------------------------------------------------------- START LIFECYCLE METHODS
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The observer, both photo registrations and the menu are tied to this fragment's
        // lifecycle here, before onCreate runs; the menu clears existing items, inflates
        // menu_camera and routes clicks to yfMenuItemSelected.
        var lifecycle = getLifecycle();
        lifecycle.addObserver(mObserver);
        lifecycle.addObserver(mShootPhoto);
        lifecycle.addObserver(mGetPhoto);
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_camera, this::yfMenuItemSelected));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		// savedInstanceState is null only on first creation, so the permission and device checks
		// are skipped after a recreation, for example when coming back from the settings screen.
		super.onCreate(savedInstanceState);

        // If the user wasn't forwarded to the permission page
        if (savedInstanceState == null) {
            if (!Permissions.get().checkPermissionsGranted(requireContext(), MY_PERMISSIONS)) {
                // The return skips the camera capability check while the permission flow is still
                // running.
                onPermissionResult(false);
                return;
            }

            // Close the activity if the device can't take photos
            if (!CameraUtils.canTakePhotos(getContext(), true))
                requireActivity().finish();
        }
	}

    @Override
    @NotNull
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var v = inflater.inflate(R.layout.fragment_camera, container, false);

        noPhotoLayout = v.findViewById(R.id.fragment_camera_no_photos_layout);

        AppCompatButton btnTakePhoto = v.findViewById(R.id.camera_make_photo_btn);
        // The button launches the camera directly on every tap, not through mStartCamera.
        btnTakePhoto.setOnClickListener(view -> mShootPhoto.launch(null));

        return v;
    }

    @Override
    public void onViewCreated(@NotNull final View view, Bundle savedInstanceState) {
        Logger.get().d(TAG, "onViewCreated() " + (savedInstanceState != null));

        super.onViewCreated(view, savedInstanceState);

		((BaseActivity)requireActivity()).setTitle(R.string.camera);

		// Two columns in portrait and four otherwise; the same count sizes thumbnails in the
		// adapter.
		final int spanCount = 
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 4;

		RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
		GridLayoutManager manager = new GridLayoutManager(getActivity(), spanCount);
		// Header rows take the full span count, so each day title sits on its own row and images
		// fill the remaining cells one span each.
		manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return mAdapter.isHeader(position) ? manager.getSpanCount() : 1;
			}
		});
		recyclerView.setLayoutManager(manager);

		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addOnItemTouchListener(new ClickRecyclerViewListener(getActivity(), recyclerView, this));

		// This list is handed to the adapter as its backing data; later loads clear and refill it
		// rather than replacing it, so the adapter keeps seeing the current items.
		mData = new ArrayList<>();

		mAdapter = new CameraAdapter((AppCompatActivity)requireActivity(), spanCount, mData);
		recyclerView.setAdapter(mAdapter);
	}

    /*
     *	Called when the user has clicked the menu
     */
    private boolean yfMenuItemSelected(MenuItem mi) {
        // Open the camera
        if (mi.getItemId() == R.id.action_take_photo) {
            // Both photo actions reuse the registrations, and the gallery is asked for any image
            // MIME type; returning false for other ids leaves them to other menu handlers.
            mShootPhoto.launch(null);
            return true;
        }
        else if(mi.getItemId() == R.id.action_open_gallery) {
            mGetPhoto.launch("image/*");
            return true;
        }
        // Remove all send items from the history
        else if (mi.getItemId() == R.id.action_clear) {
            onClearClick();
            return true;
        }
        return false;
    }
    // -------------------------------------------------------------------------------- END LIFECYCLE METHODS

    // --------------------------------------------------------------------------------- START CREATE NEW PICTURE BASED ON THE FRAGMENT STAY

    private void onImageDelivered(ChainableFuture<byte[]> produceBitmapArray) {
        // The progress dialog future and the image bytes future are combined, so saving starts
        // only when both are ready; any exception from either, or from the save, reaches the
        // completion callback as e.
        final BaseDialogInline.CurrentDialog progress = new BaseDialogInline.CurrentDialog();
        BaseDialogInline.openProgressDialog(this, progress, R.string.picture_will_be_sent)
                .thenCombineAsync(produceBitmapArray,
                        (t,  buffer) -> {
                            // An empty byte array fails the chain instead of saving an empty
                            // picture.
                            if (buffer.length == 0)
                                throw new IllegalStateException("Image is empty");

                            // Builds a one-element form description: a non-mandatory picture field
                            // at position 1 with an empty value and no choice entries; the image
                            // bytes travel in the DialogResult paired with it.
                            final CustomDialogTable.CustomDialogEntry ce = new CustomDialogTable.CustomDialogEntry();
                            ce.Position = 1;
                            ce.Type = CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_PICTURE;
                            ce.Mandatory = false;
                            ce.Title = getString(R.string.camera);
                            ce.setValue("");
                            ce.Entries = new String[0];

                            final ArrayList<DialogResult> results = new ArrayList<>();
                            results.add(new DialogResult(ce, buffer));

                            // The time argument is in whole seconds, e.g. 12_345_678 ms from
                            // currentTimeMillis becomes 12_345 after the division; the saved entry
                            // is then pushed as a message by pushMessage.
                            return DialogManager.pushMessage(DialogManager.save(
                                    // CustomDialogId
                                    DIALOG_ID,
                                    getString(R.string.camera),
                                    // Driver
                                    Driver.get().getDriver(),
                                    // Results
                                    results,
                                    // Source
                                    FormSrcType.CUSTOM_DIALOG,
                                    0L,
                                    PnfTable.ID_TYPE.ALLOCATION,
                                    null,
                                    0L,
                                    // Time
                                    System.currentTimeMillis() / 1000L,
                                    null));
                        }).whenCompleteUI((rc, e) -> {
                            // Close the progress dialog
                            final AppCompatActivity activity = progress.dismiss();
                            // Reached on an empty image, a decode or compress failure, or a failed
                            // save; the error is logged and the user sees an error toast instead
                            // of the success toast.
                            if (e != null) {
                                Logger.get().a(TAG, "onActivityResult(): save photo", e);
                                AppUtils.toast(R.string.picture_saving_error, true);
                                return;
                            }

                            // The success toast reuses the progress text string.
                            AppUtils.toast(R.string.picture_will_be_sent, false);

                            // Reload the data if the camera fragment is still present
                            final Fragment f = activity.getSupportFragmentManager().findFragmentByTag(F_TAG);
                            // The reload goes to the fragment currently registered under F_TAG in
                            // the activity that owned the progress dialog, which may be a
                            // different instance than this one after a recreation; if none is
                            // found the list is not refreshed.
                            if (f instanceof CameraFragment cameraFragment)
                                cameraFragment.mObserver.recreate(this);
                        });
    }
    // --------------------------------------------------------------------------------- END CREATE NEW PICTURE BASED ON THE FRAGMENT STAY

    /*
     *	On clear click
     */
    private void onClearClick() {
        Logger.get().d(TAG, "onClearClick()");

        // mData also contains day headers, so it is empty only when there are no photos at all.
        if (mData.isEmpty()) {
            AppUtils.toast(R.string.empty_history, false);
            return;
        }
        // Opens the clear confirmation with request code 1; the step callback restores the dialog
        // views when it is created and stores their state on save, and both callbacks act on the
        // instance passed in.
        BaseDialogInline.advance(this,
                        1,
                        new BaseDialog.Builder(this, R.layout.dialog_history_clear)
                                .setTitle(R.string.history)
                                .setNegativeButton(android.R.string.cancel)
                                .setPositiveButton(android.R.string.ok)
                                .setCancelable(false)
                                .setBlockNfc(true),
                        (instance, data) -> {
                            if (data.step() == BaseDialogInline.Step.CREATE_DIALOG)
                                instance.dialogClearCreated(data.dialog(), data.state());
                            else if (data.step() == BaseDialogInline.Step.SAVE_INSTANCE)
                                instance.dialogClearSaveInstanceState(data.dialog(), Objects.requireNonNull(data.state()));
                        },
                        (instance, result) -> {
                            // Only ACTION_POSITIVE clears, and the checkbox decides whether entries in
                            // error are removed as well.
                            if (result.action() == BaseDialog.ACTION_POSITIVE)
                                instance.clear(((CheckBox)result.dialog().findViewById(R.id.cbClearError)).isChecked());
                        })
                .showForResult(this, 1);
    }

	/**
	 * Taps on day headers are ignored; a tap on an image opens the slideshow at that image's index
	 * among images only.
	 */
	@Override
	public void onClick(RecyclerView recyclerView, View view, int position) {
        Logger.get().d(TAG, "onClick() " + position);

		try {
            if (mData.get(position).getType() == CameraItem.TYPE_SECTION)
                return;

			// Display the history items using the slideshow activity
            final FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();

            // Converts an adapter position into an image index by subtracting the headers before
            // it; for [H, A, B, H, C] a tap on position 4 counts 2 headers and opens index 2,
            // which is C.
            int sectionHeader = 0;
            for (int i=0; i<position; i++) {
                if (mData.get(i).getType() == CameraItem.TYPE_SECTION)
                    sectionHeader++;
            }

            final SlideshowHistoryFragment fragment = SlideshowHistoryFragment.getCamInstance(DIALOG_ID, position - sectionHeader);
            fragment.show(transaction, "slideshow");
		}
		catch (Exception e) {
            // Any failure here, such as a position outside mData, is only logged.
            Logger.get().e(TAG, "onClick()", e);
        }
	}

	@Override
	public void onLongClick(RecyclerView recyclerView, View view, int position) {
		// Not implemented
	}
    
    // --------------------------------------------------------------------------------- LOAD ITEMS FROM CONTENT PROVIDER

    /*
     *	Map the pnftoyf item
     */
    private void insertDbItem(@NotNull ArrayList<CameraItem> data, @NotNull Cursor cursor) throws JSONException {
        // getItem runs outside the try, so a JSONException from it propagates; only failures from
        // building the item or resolving the file path of the first data entry drop that row
        // silently.
        final PnfTable item = PnfTable.getItem(cursor);
        try {
            data.add(new CameraItem(item, StorageUtils.resolveFilePath(item.Data[0].getValue())));
        } catch (Throwable ignored) {
        }
    }

    private void fillItems(@NotNull ArrayList<CameraItem> data) throws Throwable {
        // Copies the old list before clearing mData, so determineChanges can compare old and new
        // positions.
        Logger.get().d(TAG, "fillItems() Data: " + data.size());

        // Collect the old data-set
        final ArrayList<CameraItem> query = new ArrayList<>(mData);

        // Clear and start to insert new items to the source
        mData.clear();

        // A new header starts whenever a timestamp falls outside the current day window [current,
        // selectionHi], which with the descending query order means each new calendar day.
        CameraItem header = null;

        Calendar current = null;
        Calendar selectionHi = null;

        // Build the items
        for (CameraItem scan : data) {
            final Calendar timestamp = scan.getTimestamp();
            if (header == null || timestamp.before(current) || timestamp.after(selectionHi)) {
                // current becomes local midnight of the item's day and selectionHi midnight of the
                // next day; e.g. an item at 14:30 gives 00:00 that day and 00:00 the following
                // day, and a later item at 09:00 the same day stays under that header.
                current = (Calendar)timestamp.clone();
                selectionHi = (Calendar)timestamp.clone();

                current.set(Calendar.HOUR_OF_DAY, 0);
                current.set(Calendar.MINUTE, 0);
                current.set(Calendar.SECOND, 0);
                current.set(Calendar.MILLISECOND, 0);

                selectionHi.add(Calendar.DATE, 1);
                selectionHi.set(Calendar.HOUR_OF_DAY, 0);
                selectionHi.set(Calendar.MINUTE, 0);
                selectionHi.set(Calendar.SECOND, 0);
                selectionHi.set(Calendar.MILLISECOND, 0);

                // The header title is the long date string of the first item of that day.
                header = new CameraItem(DateTimeUtils.toLongDateString(scan.getTimestamp()));

                mData.add(header);
            }

            mData.add(scan);
        }

        // When there are no photos and the permission is already granted, the camera opens
        // automatically, but only once per fragment instance because of RunOnce.
        if (mData.isEmpty() && Permissions.get().checkPermissionsGranted(requireContext(), MY_PERMISSIONS))
            mStartCamera.run();

        determineChanges(query);
    }
    // --------------------------------------------------------------------------------- END LOAD ITEMS FROM CONTENT PROVIDER

    // --------------------------------------------------------------------------------- DETERMINE THE CHANGES

    /*
     *	Compute the old and new structure.
     */
    private void determineChanges(List<CameraItem> oldData) {
        // Shows the no-photos placeholder only when the list is empty.
        noPhotoLayout.setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);

        // A size change means items were added or removed, so positions cannot be matched one to
        // one and the whole list is refreshed.
        if (mData.isEmpty() || oldData.size() != mData.size()) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        // This range will be updated if the compare different
        int updateStart = -1;
        // Walk through and update the elements
        for (int idx = 0; idx < mData.size(); idx++) {
            // Same-size lists are compared position by position, and runs of consecutive changed
            // positions are merged into one range notification.
            final CameraItem cOld = oldData.get(idx);
            final CameraItem cNew = mData.get(idx);

            // Take a look on the entries, check if this one's changed or not
            final boolean cEqual = cNew.equals(cOld);

            // This entry is equal, but there was a least entry with an change
            if(cEqual && updateStart >= 0) {
                // Closes the open run; e.g. old [H, A, B, C] and new [H, A', B', C] open a run at
                // 1 and close it at 3 with count 2, so notifyItemRangeChanged(1, 2) is sent.
                final int count = idx - updateStart;
                if (count == 1)
                    mAdapter.notifyItemChanged(updateStart);
                else
                    mAdapter.notifyItemRangeChanged(updateStart, count);

                updateStart = -1;
            }
            // We need to update this position
            else if (!cEqual && updateStart < 0) {
                // Starts a run at the first changed position; further changed positions extend it
                // without a new notification.
                updateStart = idx;
            }
        }

        // The changed range reaches the end of the list
        if (updateStart >= 0) {
            // A run still open after the loop ends at the last position, so it covers everything
            // from updateStart to the end.
            final int count = mData.size() - updateStart;
            if (count == 1)
                mAdapter.notifyItemChanged(updateStart);
            else
                mAdapter.notifyItemRangeChanged(updateStart, count);
        }
    }
    // --------------------------------------------------------------------------------- END DETERMINE THE CHANGES


    /*********************************************************************************************************************
     *	Classes
     */


    private static class CameraItem {
        /**
         * A row is either a day header or an image backed by a PnfTable row; only image rows carry
         * a timestamp, queue row and file, and headers leave them null.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SECTION = 1;

        private final Calendar mTimestamp;
        private final String mTitle;
        private final int mType;
        private final PnfTable mQueueTable;
        private final File mImageFile;

        private CameraItem(String title) {
            mType = TYPE_SECTION;
            mTitle = title;

            mTimestamp = null;
            mQueueTable = null;
            mImageFile = null;
        }

        /**
         * InsertTime is read as epoch milliseconds, and the title uses the row id.
         */
        private CameraItem(PnfTable item, File imageFile) {
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(item.InsertTime);

            mType = TYPE_ITEM;
            mTitle = "Image " + item.Id;
            mTimestamp = cal;
            mQueueTable = item;
            mImageFile = imageFile;
        }

        private String getTitle() {
            return mTitle;
        }

        private int getType() {
            return mType;
        }

        private Calendar getTimestamp() {
            return mTimestamp;
        }

        private PnfTable getQueueTable() {
            return mQueueTable;
        }

        private File imageFile() {
            return mImageFile;
        }

        /**
         * Headers are equal when their titles match; images when id, status and file match, so a
         * status change makes an item unequal and determineChanges rebinds it.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof CameraItem))
                return false;

            final CameraItem cImage = (CameraItem)obj;
            if (mType != cImage.mType)
                return false;

            if (mType == TYPE_SECTION)
                return mTitle.equals(cImage.mTitle);

            return mQueueTable.Id == cImage.mQueueTable.Id && mQueueTable.Status == cImage.mQueueTable.Status && mImageFile.equals(cImage.mImageFile);
        }
    }

    /**
     * Reads the fragment's mData directly, so any change to it must be followed by one of the
     * notify calls in determineChanges.
     */
    private static class CameraAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final AppCompatActivity mUI;
        private final List<CameraItem> mPictures;
        private final Animation mAnimation;
        private final int mMaxHeight;

        public CameraAdapter(AppCompatActivity activity, int spanCount, List<CameraItem> pictures) {
            mUI = activity;
            mPictures = pictures;

            // Compute the maximum thumbnail height from the window width
            final Point wBounds = new Point();
            CoreUIUtils.extractWindowBounds(activity, false, wBounds);
            // Limits thumbnail height to one column's share of the window width; e.g. a
            // 1080-pixel-wide window with 2 columns gives 540.
            mMaxHeight = wBounds.x / spanCount;

            // Animation
            mAnimation = AnimationUtils.loadAnimation(activity, R.anim.blink_animation);
        }

        @Override
        @NotNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            // The viewType comes from getItemViewType, so headers and images get separate layouts
            // and holders.
            if (viewType == CameraItem.TYPE_SECTION)
                return new HeaderHolder(View.inflate(parent.getContext(), R.layout.list_item_section ,null));
            else
                return new ImageHolder(View.inflate(parent.getContext(), R.layout.item_thumbnail ,null));
        }

        /**
         * The holder remembers the row id of the image it last loaded; rebinding the same row
         * after a status change skips a new load, and marking happens before load so a repeated
         * bind does not start a second one.
         */
        private void completeImage(CameraItem item, ImageHolder imageHolder) {
            // Don't process the image if it's already processed
            if (imageHolder.isImageCompleted(item))
                return;

            imageHolder.imageCompleted(item);
            CameraUtils.ImageLoaderBuilder.instance(item.imageFile(), imageHolder.Thumbnail)
                    .lifecycle(mUI)
                    .maxHeight(mMaxHeight)
                    .fadeIn()
                    .load();
        }

        /**
         * Header rows get only their title; image rows get the thumbnail, a sync icon and a GPS
         * icon.
         */
        @Override
        public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
            final CameraItem item = mPictures.get(position);

            if (holder instanceof HeaderHolder) {
                HeaderHolder header = (HeaderHolder) holder;
                header.Header.setText(item.getTitle());
                return;
            }

            ImageHolder imageHolder = (ImageHolder) holder;
            completeImage(item, imageHolder);

            // Show the info label
            final PBaseTable.SynchState state = PBaseTable.SynchState.getSyncStatus(item.getQueueTable().Status);

            // The sync icon follows the row's status: a Drawable of 0 hides it, and the blink
            // animation runs only when the state asks for it, otherwise it is cleared because a
            // recycled holder may still be blinking.
            imageHolder.Sync.setImageResource(state. Drawable);
            if (state.Animate) imageHolder.Sync.startAnimation(mAnimation);
            else               imageHolder.Sync.clearAnimation();

            imageHolder.Sync.setVisibility(state.Drawable != 0 ? View.VISIBLE : View.GONE);

            // Gps
            imageHolder.Gps.setVisibility(!item.getQueueTable().GpsFix ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return mPictures.size();
        }

        @Override
        public int getItemViewType(int position) {
            return isHeader(position) ? CameraItem.TYPE_SECTION : CameraItem.TYPE_ITEM;
        }

        /**
         * The empty check returns false while there are no items; a position past the end still
         * throws.
         */
        public boolean isHeader(int position) {
            return !mPictures.isEmpty() && mPictures.get(position).getType() == CameraItem.TYPE_SECTION;
        }
    }

    private static class HeaderHolder  extends RecyclerView.ViewHolder {
        private final TextView Header;

        private HeaderHolder(View item) {
            super(item);

            Header = item.findViewById(android.R.id.text1);
        }
    }

    private static class ImageHolder  extends RecyclerView.ViewHolder {
        private final ImageView Thumbnail;
        private final ImageView Sync;
        private final ImageView Gps;

        /**
         * -1 marks a holder that has not loaded an image yet, so its first bind always starts a
         * load unless a row id equals -1.
         */
        private int mDbId = -1;

        private ImageHolder(View item) {
            super(item);

            // Image
            Thumbnail = item.findViewById(R.id.thumbnail);
            Sync = item.findViewById(R.id.ivSync);
            Gps = item.findViewById(R.id.ivGps);

            final Context context = item.getContext();
            // A gray placeholder icon is shown until the image loader replaces it.
            Thumbnail.setImageDrawable(ImageManipulation.getColoredDrawableDirect(context, R.drawable.ic_cached, Color.GRAY, false));
        }

        private void imageCompleted(CameraItem item) {
            mDbId = item.getQueueTable().Id;
        }

        private boolean isImageCompleted(CameraItem item) {
            return mDbId == item.getQueueTable().Id;
        }
    }


    // --------------------------------------------------------------------------------- START CLEAR MESSAGE QUEUE

    /* The close dialog has been created, move the saved dialog instance states into the dialog if available */
    private void dialogClearCreated(@NonNull Dialog dialog, @Nullable Bundle savedState) {
        // On a fresh dialog the flags are computed from the current items; after a recreation they
        // come from the bundle, including whether the checkbox was ticked, which starts unticked
        // otherwise.
        final CheckBox cbClearError = dialog.findViewById(R.id.cbClearError);
        final TextView tvNotSynchronized = dialog.findViewById(R.id.tvNotSynchronized);

        boolean errorRestored = false;
        boolean errorCheckedRestored = false;
        boolean notSynchronizedRestored = false;

        // The dialog is getting newly created
        if (savedState == null) {
            // Iterate over a copy of the data
            final ArrayList<CameraItem> dataCopy = new ArrayList<>(mData);

            // The scan skips headers and stops early once both an errored and an unsynchronised
            // entry have been found.
            for (CameraItem entry : dataCopy) {
                // Not interested in header items
                if (entry.getType() == CameraItem.TYPE_SECTION)
                    continue;

                // Entries in error show the clear-errors checkbox; entries neither complete nor in
                // error show the not-synchronised note.
                final PnfTable cqt = entry.getQueueTable();

                // Check the error status
                if (cqt.Status == MSG_STATE.STATUS_ERROR)
                    errorRestored = true;

                // Check if there are some non-completed messages
                if (cqt.Status != MSG_STATE.STATUS_COMPLETE && cqt.Status != MSG_STATE.STATUS_ERROR)
                    notSynchronizedRestored = true;

                // Exit the loop if both are set
                if (errorRestored && notSynchronizedRestored)
                    break;
            }
        }
        // Load the saved dialog state
        else {
            errorRestored = savedState.getBoolean(SAVED_STATE_CLEAR_WITH_ERRORS);
            errorCheckedRestored = savedState.getBoolean(SAVED_STATE_CLEAR_WITH_ERRORS_CHECKED);
            notSynchronizedRestored = savedState.getBoolean(SAVED_STATE_CLEAR_NOT_SYNCED);
        }

        // Apply the errorRestored state to the view
        cbClearError.setVisibility(errorRestored ? View.VISIBLE : View.GONE);
        // The checkbox is only visible when errored entries exist, so its ticked state matters
        // only in that case.
        cbClearError.setChecked(errorCheckedRestored);

        // Apply the notSynchronizedRestored state to the view
        tvNotSynchronized.setVisibility(!notSynchronizedRestored ? View.GONE : View.VISIBLE);
    }

    /**
     * Stores the checkbox visibility, its ticked state and the note's visibility under the same
     * keys dialogClearCreated reads back.
     */
    private void dialogClearSaveInstanceState(@NonNull Dialog dialog, @NonNull Bundle state) {
        final CheckBox cbClearError = dialog.findViewById(R.id.cbClearError);
        final TextView tvNotSynchronized = dialog.findViewById(R.id.tvNotSynchronized);

        // Write into the saved instance state
        state.putBoolean(SAVED_STATE_CLEAR_WITH_ERRORS, cbClearError.getVisibility() == View.VISIBLE);
        state.putBoolean(SAVED_STATE_CLEAR_WITH_ERRORS_CHECKED, cbClearError.isChecked());
        state.putBoolean(SAVED_STATE_CLEAR_NOT_SYNCED, tvNotSynchronized.getVisibility() == View.VISIBLE);
    }

    /*
      *	Clear the items in a separated thread
      */
    private void clear(boolean cbDeleteErrors) {
        // Shows a progress dialog, runs internClear on mData once the dialog is open, then reloads
        // through the observer on success or shows an error toast if anything was thrown.
        Logger.get().d(TAG, "clear(DeleteErrors: " + cbDeleteErrors + ")");

        final BaseDialogInline.CurrentDialog progress = new BaseDialogInline.CurrentDialog();
        BaseDialogInline.openProgressDialog(this, progress, R.string.history_will_be_cleared)
                .thenAcceptAsync(t -> internClear(mData, cbDeleteErrors))
                .whenCompleteUI((t, e) -> {
            progress.dismiss();
            if (e != null) {
                AppUtils.toast(R.string.clear_history_error, true);
                return;
            }

            mObserver.recreate(this);
        });
    }

    /*
     *	Remove the elements
     */
    private static class RemoveItem {
        /**
         * Pairs a queue row with its dialog directory, which internClear fills in a separate pass
         * after the rows are chosen.
         */
        private final PnfTable mCustomDialogItem;
        private File mDialogDir;

        private RemoveItem(PnfTable queueTable) {
            mCustomDialogItem = queueTable;
        }
    }

    /**
     * Chooses completed entries, and errored ones only when removeErroneous is true, so entries
     * still waiting to sync are never removed here.
     */
    private void internClear(@NotNull List<CameraItem> collection, final boolean removeErroneous) throws OperationApplicationException, RemoteException {
        final ArrayList<RemoveItem> removeIt = new ArrayList<>();

        for (int i=0; i<collection.size(); i++) {
            if (collection.get(i).getType() == CameraItem.TYPE_SECTION)
                continue;

            // Headers have no queue row, so they are skipped before getQueueTable is read.
            final PnfTable qt = collection.get(i).getQueueTable();
            if (qt.Status == MSG_STATE.STATUS_COMPLETE || (removeErroneous && qt.Status == MSG_STATE.STATUS_ERROR))
                removeIt.add(new RemoveItem(qt));
        }

        // Gather the dialog directory for this particular id
        for (RemoveItem remove : removeIt)
            remove.mDialogDir = DialogManager.getDirectory(remove.mCustomDialogItem.PnfId);

        final ArrayList<ContentProviderOperation> transactions = new ArrayList<>();

        for (RemoveItem remove : removeIt) {
            try {
                // Files are deleted before the row's delete is queued; if deleting a directory
                // throws, that row's delete is not queued and the failure is logged, while the
                // other rows continue.
                if (remove.mDialogDir != null)
                    StorageUtils.delete(remove.mDialogDir);

                transactions.add(ContentProviderOperation.newDelete(PnfProvider.URI)
                        .withSelection("pnfid = ? ",  new String[]{String.valueOf(remove.mCustomDialogItem.PnfId)})
                        .build());
            } catch (Exception e) {
                // The collected deletes, each selecting rows by pnfid, then run as one applyBatch
                // on the provider authority; an exception from the batch fails the future and ends
                // in the error toast in clear.
                if (Logger.get().isEnabled()) Logger.get().a(TAG, "doInBackground() Id: " + remove.mCustomDialogItem.Id, e);
            }
        }

        // Execute
        YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.pnftoyf", transactions);
    }
}
