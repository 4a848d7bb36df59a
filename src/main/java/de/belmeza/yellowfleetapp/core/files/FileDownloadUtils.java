package de.belmeza.yellowfleetapp.core.files;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.ui.SlideshowHistoryFragment;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.FileProvider;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Some utilities for working with downloads and starting downloads (and showing downloaded files). */
public class FileDownloadUtils {

    /** Returns the file path of the file based on the transmitted data
     * @param pItem FileHashTable
     * @return File
     */
    @NonNull
    public static File getFilePath(@NonNull FileHashTable pItem) {
        // Must match the name Download.Completer writes: hash + "." + extension for the stored
        // mime. An unknown mime yields "null" as the extension.
        return new File(StorageUtils.StoragePath.MEDIA_FILES.fullPath(), pItem.Hash + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(pItem.Mime));
    }

    /** Method to get the collection FileHasTable id
     * @param pList Collection file hash
     * @return int[]
     */
    public static int[] idFrom(@NonNull Collection<FileHashTable> pList) {
        // Ids come in the collection's iteration order.
        int[] aIds = new int[pList.size()];
        int aInd = 0;
        for (FileHashTable e : pList) aIds[aInd++] = e.Id;
        return aIds;
    }

    /** Reads the file hash entries for the given hashes through the ContentProvider.
     *
     * @param pHashes Hashes to look up
     * @return List FileHashTable
     */
    @NonNull
    public static List<FileHashTable> getFileHashTableItem(String... pHashes) {
        return fetchRawHashesBy(null, pHashes);
    }

    /** Reads the file hash entries for the given hashes from the database.
     *
     * @param pDb  Database
     * @param pHashes Hashes to look up
     * @return List FileHashTable
     */
    @NonNull
    public static List<FileHashTable> getFileHashTableItem(SQLiteDatabase pDb, String... pHashes) {
        return fetchRawHashesBy(pDb, pHashes);
    }

    /** from hashes get file hash table
     *
     * @param pDb Database or null
     * @param pHashes hashes
     * @return List FileHashTable
     */
    @NonNull
    private static List<FileHashTable> fetchRawHashesBy(@Nullable SQLiteDatabase pDb, String... pHashes) {
        List<FileHashTable> aList = new ArrayList<>();

        // Returning early avoids building an invalid "hash IN ()" clause.
        if (pHashes.length == 0) return aList;

        // One bound placeholder per hash; three hashes give "?,?,?".
        StringBuilder aPlaceholder = new StringBuilder();

        for (String ignored : pHashes) {
            if (aPlaceholder.length() > 0) aPlaceholder.append(',');
            aPlaceholder.append('?');
        }

        // Without a database the query goes through the ContentProvider; otherwise the filehash
        // table is queried directly.
        Cursor aCursor = pDb == null
                ? YellowFleetApp.getAppContext().getContentResolver().query(FileProvider.getUri(FileProvider.CONTENT_FILE), null, "hash IN (" + aPlaceholder +") ", pHashes, null)
                : pDb.query("'filehash'", null, "hash IN (" + aPlaceholder +") ", pHashes, null, null, null )
                ;

        // Closes the cursor on every path. A null cursor is allowed and yields an empty list.
        try (Cursor ignored = aCursor) {
            if ((aCursor != null) && aCursor.moveToFirst()) {
                do {
                    aList.add(FileHashTable.getItem(aCursor));
                } while (aCursor.moveToNext());
            }
        }

        // Sorting the list - the same order in which we received the hash
        Collections.sort(aList, (pH0, pH1) -> {
            // The hash that appears first in pHashes sorts first. For input [b, a], row b precedes
            // row a. Rows with hashes not in pHashes compare equal and keep their relative order.
            for (String aHash : pHashes) {
                if (pH0.Hash.equals(aHash)) return -1;
                if (pH1.Hash.equals(aHash)) return 1;
            }
            return 0;
        });

        return aList;
    }

    /** Method is used to start the download of files
     * @param pHash  FileHashTable.Hash
     */
    public static void acquire(String pHash) {
        // Download.start copies the list, so the immutable singleton list is fine.
        Download.start(Collections.singletonList(pHash));
    }

    /** Method is used to show preview image
     *
     * @param pFragment  Active Fragment
     * @param pView  ImageView transferred for rendering
     * @param pItem FileHashTable
     * @param pDefaultImageSize int
     */
    public static void showImage(@NonNull Fragment pFragment, @NonNull ImageView pView, @NonNull FileHashTable pItem, int pDefaultImageSize) {
        File aFile = getFilePath(pItem);

        // Pending states animate, a persisted file is loaded, and every other state shows the
        // delete icon.
        switch (pItem.State) {
            case INSERTED:
            case REQUESTED:
                setDownloadAnimation(pFragment.requireContext(), pView);
                break;

            case PERSIST:
                if (aFile.exists()) { // Just in case, check the item exists
                    CameraUtils.ImageLoaderBuilder.instance(aFile, pView).maxHeight(pDefaultImageSize).lifecycle(pFragment.requireActivity()).scaling(ImageView.ScaleType.CENTER_CROP).load();
                } else {
                    // File is missing somehow...reload it
                    setDownloadAnimation(pFragment.requireContext(), pView);
                    // The row says PERSIST but the file is gone, so a new download is requested
                    // while the animation shows.
                    acquire(pItem.Hash);
                }
                break;

            default:
                pView.setImageDrawable(ImageManipulation.getDrawable(pFragment.requireContext(), R.drawable.ic_delete, false));
        }
    }

    /** Listener set that opens slideshow for pItem
     *
     * @param pManager  FragmentManager
     * @param pId position passed to the slideshow
     * @param pList List FileHashTable
     */
    public static void addAttachedImageClickListener(@NonNull FragmentManager pManager, @NonNull View pView, int pId, @NonNull List<FileHashTable> pList) {
        pView.setOnClickListener(v -> showSlideshow(pManager, pId, pList));
    }

    /** Shows slideshow
     *
     * @param pManager  FragmentManager
     * @param pId position passed to the slideshow
     * @param pList List FileHashTable
     */
    public static void showSlideshow(@NonNull FragmentManager pManager, int pId, @NonNull List<FileHashTable> pList) {
        // Showing a fragment after the state was saved would throw, so nothing is shown then.
        if (!pList.isEmpty() && !pManager.isStateSaved()) {
            ArrayList<File> aFiles = new ArrayList<>(pList.size());
            ArrayList<String> aNames = new ArrayList<>(pList.size());
            List<String> aHashes = new ArrayList<>();

            for (FileHashTable e : pList) {
                File aFile = getFilePath(e);
                // Missing files are still added so list positions stay aligned with pId and
                // aNames.
                if ((e.State == FileHashTable.HashStatus.PERSIST) && !aFile.exists()) {
                    aHashes.add(e.Hash); // file is missing---download again
                }
                aFiles.add(aFile);
                aNames.add(e.Name);
            }

            // All missing files are requested in one batch.
            if (!aHashes.isEmpty()) Download.start(aHashes);

            SlideshowHistoryFragment.getFilesInstance(aFiles, pId, aNames).show(pManager, null);
        }
    }

    /** Method to paste the right icon from the file hash table into the received ImageView
     *
     * @param pContext Context
     * @param pIconView ImageView where we will put the icon
     * @param pItem FileHashTable
     */
    public static void setFileIcon(@NonNull Context pContext, @NonNull ImageView pIconView, @NonNull FileHashTable pItem) {
        // 0 means no icon is set. A persisted file with an unlisted mime leaves the view's current
        // drawable untouched.
        int aIconId = 0;

        switch (pItem.State) {
            case INSERTED:
            case REQUESTED:
                setDownloadAnimation(pContext, pIconView);
                break;

            case PERSIST:
                switch (pItem.Mime) {
                    case "application/pdf":
                        aIconId = R.drawable.ic_pdf;
                        break;

                    case "application/vnd.ms-excel":
                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                        aIconId = R.drawable.ic_xls;
                        break;

                    case "application/msword":
                    case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                        aIconId = R.drawable.ic_doc;
                        break;
                }
                break;

            default:
                aIconId = R.drawable.ic_delete;
        }
        if (aIconId != 0) pIconView.setImageDrawable(ImageManipulation.getDrawable(pContext, aIconId, false));
    }


    @NonNull
    public static List<FileHashTable> getPicsList(@Nullable List<FileHashTable> pFiles) {
        List<FileHashTable> aPics = new ArrayList<>();

        if (pFiles != null) {
            for (FileHashTable e : pFiles) {
                if (StorageUtils.isImage(e.Mime)) aPics.add(e);
            }
        }
        return aPics;
    }

    @NonNull
    public static ArrayList<FileHashTable> getFilesList(@Nullable ArrayList<FileHashTable> pFiles) {
        ArrayList<FileHashTable> aFiles = new ArrayList<>();

        if (pFiles != null) {
            for (FileHashTable e : pFiles) {
                if (!StorageUtils.isImage(e.Mime)) aFiles.add(e);
            }
        }
        return aFiles;
    }

    /** Set downloading led animation on ImageView
     *
     * @param pCtx Context
     * @param pImageView ImageView where downloading will be shown by the animation
     */
    private static void setDownloadAnimation(@NonNull Context pCtx, @NonNull ImageView pImageView) {
        AnimatedVectorDrawableCompat aAnimSymbol = AnimatedVectorDrawableCompat.create(pCtx, R.drawable.avd_download);
        // create can return null, in which case the view is left as is.
        if (aAnimSymbol != null) {
            aAnimSymbol.applyTheme(pCtx.getTheme());
            pImageView.setImageDrawable(aAnimSymbol);
            final Animatable aAnimatable = (Animatable) pImageView.getDrawable();
            aAnimSymbol.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable pDrawable) {
                    // Restarting on end makes the animation loop. Posting defers the restart out
                    // of the callback itself.
                    pImageView.post(aAnimatable::start);
                }
            });
            aAnimatable.start();
        }
    }

    /** Add onClickListener to view. */
    public static void setAttachedFileOnClickListener(@NonNull Fragment pFragment, @NonNull View pView, @NonNull FileHashTable pItem) {
        FileHashTable aItem = new FileHashTable(pItem);
        // The state is read from aItem at click time, not re-read from the database.
        pView.setOnClickListener(v -> {
            File aFile = getFilePath(aItem);
            switch (aItem.State) {
                case INSERTED:
                case REQUESTED: // do nothing---in progress
                    Logger.get().d("FILE_OPEN_EXT", "The file is being handled, state "+aItem.State);
                    break;

                case PERSIST:
                    // A persisted file that is missing falls through and is downloaded again.
                    if (aFile.exists()) {
                        launchFileViewer(v.getContext(), aFile, aItem.Mime);
                        break;
                    }
                    // fall through

                case DELETED_REMOTE:
                    reDownload(pFragment, aItem);
                    break;

                default:
                    Logger.get().d("FILE_OPEN_EXT", "The file is frozen, state "+aItem.State);
            }
        });
    }

    /** Start activity for displaying the file.
     *
     * @param pCtx Context
     * @param pFile File to display
     * @param pMime File mime
     */
    public static void launchFileViewer(Context pCtx, File pFile, String pMime) {
        // The authority must match the one declared for the androidx FileProvider, or
        // getUriForFile throws.
        Uri aUri = androidx.core.content.FileProvider.getUriForFile(pCtx, "de.belmeza.yellowfleetapp.provider", pFile);
        try {
            // The read/write grants let the viewer open the content URI. NEW_TASK allows starting
            // from a non-Activity context.
            pCtx.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(aUri, pMime)
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK)
            );
            Logger.get().d("FILE_OPEN_EXT", "The file is being opened, mime: "+pMime);
        }
        catch (Throwable pE) {
            // Any failure, such as no app handling the mime, ends in a log entry and a toast.
            Logger.get().e("FILE_OPEN_EXT", "no sutable app found for " + pMime, pE);
            AppUtils.toast(R.string.no_suitable_app, true);
        }
    }

    private static void reDownload(Fragment pFragment, FileHashTable pItem) {
        Logger.get().d("FILE_OPEN_EXT", "Try to download file with the state "+pItem.State);
        // A file removed on the server is fetched only after the user confirms. Other states
        // download directly.
        if (pItem.State == FileHashTable.HashStatus.DELETED_REMOTE) {
            BaseDialog.Builder aBuilder = new BaseDialog.Builder(pFragment)
                    .setTitle(R.string.digi_folder_title)
                    .setMessage(pFragment.getString(R.string.digi_folder_re_download_removed, pItem.Name))
                    .setPositiveButton(R.string.yes)
                    .setNegativeButton(android.R.string.cancel)
                    .setBlockNfc(true)
                    ;
            BaseDialogInline
                    .advance(pFragment, 1, aBuilder, (pSource, pResult) -> {
                        if (pResult.action() == BaseDialog.ACTION_POSITIVE) {
                            acquire(pItem.Hash);
                        }
                    })
                    .showForResult(pFragment, 1);
        }
        else {
            acquire(pItem.Hash);
        }
    }
}
