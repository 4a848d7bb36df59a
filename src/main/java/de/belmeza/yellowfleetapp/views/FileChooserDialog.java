package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

/**
 * The file chooser dialog
 */
public class FileChooserDialog
{
    /**
     * Marker pushed onto the history instead of a path; popping it returns to the home list rather
     * than opening a directory.
     */
    private static final String HOME = "$HOME$";

    private static final String TAG = "FileChooserDialog";
    private Context mContext;
    private TextView mHeader;
    private CharSequence mTitle;
    private FileAdapter mAdapter;
    private boolean mCancelable;
    private CharSequence mContent;
    private OnFileCallback mFileCallback;
    private CharSequence mNeutralText;
    private AlertDialog mDialog;
    private CharSequence mPositiveText;
    private CharSequence mNegativeText;
    /**
     * Paths to return to with "..", newest on top; loadHome clears it, so the home list is always
     * the bottom level.
     */
    private Stack<String> mHistory;
    private DialogInterface.OnClickListener mNegativeButtonCallback;
    private DialogInterface.OnClickListener mNeutralButtonCallback;
    private DialogInterface.OnClickListener mPositiveButtonCallback;

    /**
     * The File chooser call back
     */
    public interface OnFileCallback
    {
        /**
         * Called when a file was selected
         *
         * @param result The select file
         */
        void OnSelectedFileCallback(File result);
    }

    /**
     * The file  info object
     */
    private static class FileInfo
    {
        private String mName;
        private File mFile;
        private Type mType;

        /**
         * The directory type
         */
        public enum Type { DIRECTORY, FILE, PICTURE, STORAGE, DOWNLOAD, UP_DIRECTORY, UNKNOWN }

        /**
         * Create object
         *
         * @param name The name
         * @param file The reference file
         * @param type The file type
         */
        @SuppressWarnings("SameParameterValue")
        public FileInfo(String name, File file, Type type)
        {
            mName = name;
            mFile = file;
            mType = type;
        }

        /**
         * The infos name
         *
         * @return String the name
         */
        public String getName()
        {
            return mName;
        }

        /**
         * The reference file
         *
         * @return The file
         */
        public File getFile()
        {
            return mFile;
        }

        /**
         * The file Type
         *
         * @return FileInfo.Type of this file info
         */
        public Type getType()
        {
            return mType;
        }
    }

    /**
     * The file info adapter
     */
    private static class FileAdapter extends ArrayAdapter<FileInfo>
    {
        private View.OnClickListener mHomeClickListener;

        /**
         * Create the file Adapter
         *
         * @param context       The context
         * @param resource      The layout id
         * @param textViewResId The text id
         * @param listener      The listener
         */
        public FileAdapter(@NonNull Context context, int resource, int textViewResId, View.OnClickListener listener)
        {
            super(context, resource, textViewResId);
            mHomeClickListener = listener;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            ViewHolder holder;
            FileInfo fileInfo = getItem(position);

            // build layout once
            if (convertView == null)
            {
                // Lets ArrayAdapter inflate the row layout; the text it puts into text1 is
                // replaced below.
                convertView = super.getView(position, convertView, parent);
                holder = new ViewHolder();
                holder.Icon = convertView.findViewById(android.R.id.icon);
                holder.Button = convertView.findViewById(android.R.id.button1);
                holder.Text1 = convertView.findViewById(android.R.id.text1);
                holder.Text2 = convertView.findViewById(android.R.id.text2);
                // Attached once per row view; this button is only shown on ".." rows and always
                // jumps straight to the home list.
                holder.Button.setOnClickListener(mHomeClickListener);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.Text1.setText(fileInfo.getName());

            // A recycled directory or ".." row whose holder already has this type keeps its icon,
            // button visibility and second line; only the name above is updated.
            if (holder.Type != null && holder.Type == fileInfo.getType()
                    && (holder.Type == FileInfo.Type.DIRECTORY || holder.Type == FileInfo.Type.UP_DIRECTORY)) return convertView;

            // Defaults for every type except UP_DIRECTORY, which flips both visibilities below.
            holder.Button.setVisibility(View.GONE);
            holder.Text2.setVisibility(View.VISIBLE);

            switch (fileInfo.getType())
            {
                case STORAGE:
                    holder.Icon.setImageResource(R.drawable.ic_sd_card);
                    holder.Text2.setText(fileInfo.getFile().getAbsolutePath());
                    holder.Type = FileInfo.Type.STORAGE;
                    break;

                case PICTURE:
                    holder.Icon.setImageResource(R.drawable.ic_perm_media);
                    holder.Text2.setText(fileInfo.getFile().getAbsolutePath());
                    holder.Type = FileInfo.Type.PICTURE;
                    break;

                case DOWNLOAD:
                    holder.Icon.setImageResource(R.drawable.ic_cloud_download);
                    holder.Text2.setText(fileInfo.getFile().getAbsolutePath());
                    holder.Type = FileInfo.Type.DOWNLOAD;
                    break;

                case UP_DIRECTORY:
                    holder.Icon.setImageResource(R.drawable.ic_arrow_back);
                    holder.Button.setVisibility(View.VISIBLE);
                    holder.Text2.setVisibility(View.GONE);
                    holder.Type = FileInfo.Type.UP_DIRECTORY;
                    break;

                case DIRECTORY:
                    holder.Icon.setImageResource(R.drawable.ic_folder);
                    holder.Text2.setText(R.string.directory_folder);
                    holder.Type = FileInfo.Type.DIRECTORY;
                    break;

                case FILE:
                    holder.Icon.setImageResource(R.drawable.ic_draft);
                    // Second line shows the formatted byte size from length().
                    holder.Text2.setText(StorageUtils.size(fileInfo.getFile().length()));
                    holder.Type = FileInfo.Type.FILE;
                    break;

                default:
                    holder.Icon.setImageResource(R.drawable.ic_folder);
                    holder.Text2.setText(fileInfo.getFile().getAbsolutePath());
                    holder.Type = FileInfo.Type.UNKNOWN;
                    break;
            }

            return convertView;
        }

        /**
         * The view holder
         */
        private static class ViewHolder
        {
            public ImageView Button;
            public ImageView Icon;
            public TextView Text1;
            public TextView Text2;
            private FileInfo.Type Type;
        }
    }

    /**
     * Create file chooser
     *
     * @param context The context
     */
    public FileChooserDialog(@NonNull Context context)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "FileChooserDialog()");

        mContext = context;
        mHistory = new Stack<>();
        // Cancelable by default; the other texts and callbacks stay null until set.
        mCancelable = true;
    }

    /**
     * Set the title content
     *
     * @param res The title text resource id
     * @return This object
     */
    public FileChooserDialog setTitle(@StringRes int res)
    {
        mTitle = mContext.getString(res);
        return this;
    }

    /**
     * Set the title
     *
     * @param title The title
     * @return This object
     */
    public FileChooserDialog setTitle(String title)
    {
        mTitle = title;
        return this;
    }

    /**
     * Set the file chooser content
     *
     * @param res The content text resource id
     * @return This object
     */
    public FileChooserDialog setContent(@StringRes int res)
    {
        mContent = mContext.getString(res);
        return this;
    }

    /**
     * Set the file chooser content
     *
     * @param content The content text
     * @return This object
     */
    public FileChooserDialog setContent(String content)
    {
        mContent = content;
        return this;
    }

    /**
     * Set the positive button text
     *
     * @param res The positive button text resource id
     * @return This object
     */
    public FileChooserDialog setPositiveText(@StringRes int res)
    {
        mPositiveText = mContext.getString(res);
        return this;
    }

    /**
     * Set the positive button text
     *
     * @param text The positive button text
     * @return This object
     */
    public FileChooserDialog setPositiveText(String text)
    {
        mPositiveText = text;
        return this;
    }

    /**
     * Set the negative button text
     *
     * @param res The negative button text resource id
     * @return This object
     */
    public FileChooserDialog setNegativeText(@StringRes int res)
    {
        mNegativeText = mContext.getString(res);
        return this;
    }

    /**
     * Set the negative button text
     *
     * @param text The negative button text
     * @return This object
     */
    public FileChooserDialog setNegativeText(String text)
    {
        mNegativeText = text;
        return this;
    }

    /**
     * Set the neutral button text
     *
     * @param res The neutral button text resource id
     * @return This object
     */
    public FileChooserDialog setNeutralText(@StringRes int res)
    {
        mNeutralText = mContext.getString(res);
        return this;
    }

    /**
     * Set the neutral button callback
     *
     * @param listener The neutral callback
     * @return This object
     */
    public FileChooserDialog setNeutralButtonCallback(DialogInterface.OnClickListener listener)
    {
        mNeutralButtonCallback = listener;
        return this;
    }

    /**
     * Set the positive button callback
     *
     * @param listener The positive callback
     * @return This object
     */
    public FileChooserDialog setPositiveButtonCallback(DialogInterface.OnClickListener listener)
    {
        mPositiveButtonCallback = listener;
        return this;
    }

    /**
     * Set the negative button callback
     *
     * @param listener The negative callback
     * @return This object
     */
    public FileChooserDialog setNegativeButtonCallback(DialogInterface.OnClickListener listener)
    {
        mNegativeButtonCallback = listener;
        return this;
    }

    /**
     * Set the file chooser cancelable
     *
     * @param cancelable TRUE for cancelable dialog FALSE for not
     * @return This object
     */
    public FileChooserDialog setCancelable(boolean cancelable)
    {
        mCancelable = cancelable;
        return this;
    }

    /**
     * Set the callback with the selected file
     *
     * @param callback The callback with selected files
     * @return This object
     */
    public FileChooserDialog setFileCallback(OnFileCallback callback)
    {
        mFileCallback = callback;
        return this;
    }

    /**
     * Show the File chooser selector
     */
    public void show()
    {
        // A new adapter per call; the setters only take effect if called before show().
        mAdapter = new FileAdapter(mContext, R.layout.list_item_files, android.R.id.text1, new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                loadHome();
            }
        });

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    FileInfo fileInfo = mAdapter.getItem(position);

                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "onSelection() " + position + " Name: " + fileInfo.getName() + " Type: " + fileInfo.getType() + " File: " + (fileInfo.getFile() == null ? "null" : fileInfo.getFile()));

                    // Go up in tree?
                    if (fileInfo.getType() == FileInfo.Type.UP_DIRECTORY)
                    {
                        // Empty history means there is no level above, so the home list is shown.
                        if (mHistory.isEmpty()) loadHome();
                        else
                        {
                            String his = mHistory.pop();
                            // Loaded with an empty old path so this step pushes nothing and the
                            // popped level stays removed.
                            if (his.equals(HOME)) loadHome();
                            else loadDirectory(new File(his), "");
                        }
                    }

                    // Has a file been selected
                    else if (fileInfo.getType() == FileInfo.Type.FILE)
                    {
                        // Callback runs before the dismiss; the dialog closes even when no
                        // callback is set.
                        if (mFileCallback != null) mFileCallback.OnSelectedFileCallback(fileInfo.getFile());
                        mDialog.dismiss();
                    }

                    // No file, reset
                    else if (fileInfo.getFile() == null)
                    {
                        // Guards the switch below against a null file.
                        loadHome();
                    }

                    // Process action on selected type
                    else switch (fileInfo.getType())
                    {
                        case DIRECTORY:
                            // Remember the parent directory to go back to it
                            File parentFile = fileInfo.getFile().getParentFile();
                            // A directory without a parent, such as "/", pushes HOME, so ".." from
                            // it leads back to the home list.
                            loadDirectory(fileInfo.getFile(), parentFile != null ? parentFile.getAbsolutePath() : HOME);
                            break;
                        case DOWNLOAD:
                        case PICTURE:
                        // Entry points from the home list push HOME, so ".." from them returns
                        // home.
                        case STORAGE: loadDirectory(fileInfo.getFile(), HOME); break;
                        // Caught below and reported like any load failure.
                        default: throw new Exception("Unknown type.");
                    }
                }
                catch (Exception e)
                {
                    if (Logger.get().isEnabled())
                        Logger.get().a(TAG, "onSelection()", e);

                    AppUtils.toast(R.string.directory_could_not_load, false);
                }
            }
        };

        // Build layout
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_chooser, null, false);
        ListView list = layout.findViewById(android.R.id.list);
        mHeader = layout.findViewById(R.id.header);


        list.setAdapter(mAdapter);
        list.setOnItemClickListener(itemClickListener);

        // Build dialog view
        mDialog = new AlertDialog.Builder(mContext).
                setTitle(mTitle).
                setPositiveButton(mPositiveText, mPositiveButtonCallback).
                setNegativeButton(mNegativeText, mNegativeButtonCallback).
                setNeutralButton(mNeutralText, mNeutralButtonCallback).
                setCancelable(mCancelable).
                setView(layout).
                create();

        // Must run after mHeader and mAdapter are assigned, since it uses both, and before the
        // content text is set, because it clears and hides the header.
        loadHome();

        // The content text is lost once loadHome runs again, because loadHome empties the header.
        if (mContent != null)
        {
            mHeader.setText(mContent);
            mHeader.setVisibility(View.VISIBLE);
        }

        mDialog.show();
    }

    /**
     * Reset and load home view
     */
    private void loadHome()
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "loadHome()");

        mHeader.setText("");
        mHeader.setVisibility(View.GONE);
        mAdapter.clear();

        File file;

        /// Load SD Card
        file = new File("/mnt");
        // Lists each readable and writable entry under /mnt as a storage root, in the order the
        // file system returns them, unsorted.
        if (file.exists() && file.isDirectory() && file.canRead())
        {

            String[] names = file.list();
            if (names != null) for (String name : names)
            {
                File sdDir = new File("/mnt/" + name);

                if (sdDir.isDirectory() && sdDir.canRead() && sdDir.canWrite())
                    mAdapter.add(new FileInfo(name, sdDir, FileInfo.Type.STORAGE));
            }
        }

        /// Load pictures
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (file.exists() && file.isDirectory()) {
            mAdapter.add(new FileInfo(mContext.getString(R.string.directory_pictures), file, FileInfo.Type.PICTURE));
        }

        /// Load downloads
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (file.exists() && file.isDirectory()) {
            mAdapter.add(new FileInfo(mContext.getString(R.string.directory_downloads), file, FileInfo.Type.DOWNLOAD));
        }

        /// Load root
        file = new File("/");
        if (file.exists() && file.isDirectory()) {
            // Root is typed DIRECTORY; it has no parent, so opening it pushes HOME.
            mAdapter.add(new FileInfo(mContext.getString(R.string.directory_root), file, FileInfo.Type.DIRECTORY));
        }

        // Home is the bottom level, so any remembered path is dropped.
        mHistory.clear();
    }

    /**
     * Load directory
     *
     * @param directory The directory to load
     * @param oldPath The old file path
     */
    private void loadDirectory(File directory, String oldPath)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "loadDirectory() File: " + directory + " Root: " + oldPath);

        try
        {
            ArrayList<FileInfo> directories = new ArrayList<>();;

            // File.list() returns null for an unreadable path; the resulting exception is caught
            // below and shown as a load failure.
            for (String name : directory.list())
            {
                if (Logger.get().isEnabled())
                    Logger.get().d(TAG, "loadDirectory() " + name);

                File file = new File(directory.getAbsolutePath() + "/" + name);
                FileInfo info;

                // Entries that are neither directory nor file, such as broken links, are skipped
                // with a warning.
                if (file.exists() && file.isDirectory()) {
                    info = new FileInfo(name, file, FileInfo.Type.DIRECTORY);
                    directories.add(info);
                }
                else if (file.exists() && file.isFile()) {
                    info = new FileInfo(name, file, FileInfo.Type.FILE);
                    directories.add(info);
                }
                else if (Logger.get().isEnabled())
                    Logger.get().w(TAG, "loadDirectory() Unknown type.");

            }

            // Empty directory: only a toast; the list, header and history keep the previous level
            // and oldPath is not pushed.
            if (directories.size() == 0)
            {
                AppUtils.toast(R.string.directory_is_empty, false);
                return;
            }

            directories = sortResult(directories);
            // Inserted after sorting so ".." always stays first.
            directories.add(0, new FileInfo("..", null, FileInfo.Type.UP_DIRECTORY));

            mAdapter.clear();
            mAdapter.addAll(directories);

            mHeader.setText(directory.getAbsolutePath());
            mHeader.setVisibility(View.VISIBLE);

            // Pushed only after a successful load; going back passes an empty path so nothing is
            // pushed twice.
            if (!oldPath.equals("")) mHistory.push(oldPath);
        }
        catch (Exception e)
        {
            if (Logger.get().isEnabled())
                Logger.get().a(TAG, "loadDirectory()", e);

            AppUtils.toast(R.string.directory_could_not_load, false);
        }
    }

    /**
     * Sort all files
     *
     * @param list The list to sort
     * @return List The sorted list
     */
    private ArrayList<FileInfo> sortResult(ArrayList<FileInfo> list)
    {
        // Only DIRECTORY and FILE entries survive; any other type is dropped from the result.
        ArrayList<FileInfo> directories = new ArrayList<>();
        ArrayList<FileInfo> files = new ArrayList<>();

        // 1. Split into directories and files
        for (FileInfo info : list)
        {
            if (info.getType() == FileInfo.Type.DIRECTORY) directories.add(info);
            if (info.getType() == FileInfo.Type.FILE) files.add(info);
        }

        // 2. Sort both
        Collections.sort(directories, new Comparator<FileInfo>()
        {
            @Override
            public int compare(FileInfo e0, FileInfo e1)
            {
                // Case-sensitive order, so uppercase letters come before lowercase ones: "Zeta"
                // sorts before "alpha".
                return e0.getName().compareTo(e1.getName());
            }
        });
        Collections.sort(files, new Comparator<FileInfo>()
        {
            @Override
            public int compare(FileInfo e0, FileInfo e1)
            {
                return e0.getName().compareTo(e1.getName());
            }
        });

        // The input list is reused and returned, not a new one.
        list.clear();
        list.addAll(directories);
        list.addAll(files);

        return list;
    }
}
