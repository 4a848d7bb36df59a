package de.belmeza.yellowfleetapp.core.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class CameraUtils
  { private static final String TAG = "CameraUtils";
    private static final Bitmap.CompressFormat IMG_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int IMG_QUALITY = 80;
    public static final String FILENAME = "camera.jpg";


    /***********************************************************************************************
     * <p>Check if the device has a built in camera installed.</p>
     *
     * @param context Actual context for resource acquisition
     * @param notify If true, a toast will be shown if no photos can be taken for some reason
     * @return TRUE, if the device has a built in camera and is ready to take pictures.
     **********************************************************************************************/
    public static boolean canTakePhotos ( final Context context, final boolean notify )
      { boolean ready = false;
        int resID = 0;
        // Checks run in this order, so only the first failing reason is toasted.
        if ( !Permissions.get().checkPermissionGranted( context, Manifest.permission.CAMERA ))
          resID = R.string.permission_dlg_msg;
        else if ( !Device.get().hasCamera() )
          resID = R.string.device_not_supported;
        else if ( !isCameraAppAvailable( context ))
          resID = R.string.camera_apps_not_installed;
        else ready = true;
        // A non-zero resID means some check failed.
        if ( notify && resID > 0 )
          AppUtils.toast( resID, true );
        return ready;
      }


    /***********************************************************************************************
     * <p>Get the URI for a cache file in storage. The file is created if it doesn't exist yet.</p>
     *
     * @param context Context required for resource acquisition
     * @param fileName Name of the file
     * @return Path to the file
     **********************************************************************************************/
   public static Uri getCacheFileUri ( final Context context, final String fileName )
     { final Uri         uri;
       // The authority must match the FileProvider declared in the manifest, or getUriForFile
       // throws and null is returned.
       try { uri = FileProvider.getUriForFile( context, "de.belmeza.yellowfleetapp.provider", getCacheFile( context, fileName )); }
       catch ( final Exception e )
         { Logger.get().e( TAG, "getCacheFile()", e );
           return null;
         }
       return uri;
     }


    /*********************************************************************************************/
    private static File getCacheRoot ( final Context context )
      { return ( StorageUtils.useExternalStorage( context )) ? context.getExternalCacheDir() : context.getCacheDir(); }


    /***********************************************************************************************
     * <p>Get a camera apps available on the system
     *
     * @param context Context required for resource acquisition
     * @return List of camera apps, may be empty
     **********************************************************************************************/
    private static @NonNull List<ResolveInfo> getCameraApps ( final @NonNull Context context )
      { final  List<ResolveInfo>  ret = new ArrayList<>();
        try
          { final PackageManager      manager = context.getPackageManager();
            final Intent              intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            // MATCH_DEFAULT_ONLY limits results to activities that accept implicit intents.
            return manager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
          }
        catch ( final Exception e )
          { Logger.get().a( TAG, "getCameraApps()", e ); }
        return ret;
      }


    /***********************************************************************************************
     * <p>Check if an app is available that supports to take pictures. Usually, a camera app is pre-
     * installed on an android device. Howover, to be sure, check it
     *
     * @param context Context required for resource acquisition
     * @return TRUE, if there is at least one app to take a picture. Please note, that this may also
     * be YellowFleetApp.
     **********************************************************************************************/
    private static boolean isCameraAppAvailable ( final Context context )
      { boolean ret = false;
        try
          { ret = !getCameraApps( context ).isEmpty();
            Logger.get().d( TAG, "isCameraAppAvailable() " + ret );
          }
        catch ( final Exception e )
          { Logger.get().a( TAG, "isCameraAppAvailable()", e ); }
        return ret;
      }


    /***********************************************************************************************
     * <p>Get a file that can be use to take a picture or to store preview pictures. Note, that files
     * for such purposes should be kept in cache only, since there is no further need after the pic-
     * ture has been taken and uploaded.</p>
     *
     * @param context Context required for resource acquisition
     * @param filename Name of the file
     * @return File for that purpose, either from external storage or from internal one
     **********************************************************************************************/
    private static File getCacheFile ( final Context context, final String filename )
      throws IOException
     { final File         file;
        file = new File( getCacheRoot( context ), filename );
        // Leaves an existing file untouched and creates an empty one otherwise, so the
        // FileProvider URI always points at an existing file.
        file.createNewFile();
        return file;
      }


    /***********************************************************************************************
     * <p>Converts a pure temporary camera file into a byte array</p>
     *
     * @param context Context that is required to get the acquire an internal storage file
     * @return Image binary bytes, or empty so in case of a problem
     **********************************************************************************************/
    public static byte[] photoToBytes ( final Context context )
      { try
          { final byte[]          bytes;
            final Bitmap          bitmap;
            final File            file = getCacheFile( context, FILENAME );
            final BufferedInputStream in = new BufferedInputStream( new FileInputStream( file ));
            final BitmapFactory.Options opts = new BitmapFactory.Options();

            // The raw file bytes are read only so their count can appear in the log. The returned
            // bytes are always a fresh encoding of the decoded bitmap.
            bytes = new byte[ ( int ) file.length() ];
            in.read( bytes, 0, bytes.length );

            in.close();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile( file.getAbsolutePath(), opts );
            // Orientation defaults to 0 when the tag is missing. That value hits the default
            // branch of rotateBitmap, so the bitmap is left as is.
            final Bitmap rotated = rotateBitmap( bitmap, new ExifInterface( file.getPath() )
                                                            .getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 ));
            // rotateBitmap returns the very same instance when no transform applies. This
            // comparison therefore tells whether a rotated copy was made.
            if ( !bitmap.equals( rotated ))
              { final byte[] ret = photoToBytes( rotated );
                if ( Logger.get().isEnabled() )
                  Logger.get().d( TAG, "photoToBytes() Original " +
                                              "( rotated ) - Size: " + bytes.length + " Resolution: " + rotated.getWidth() + "x" + rotated.getHeight() );
                return ret;
              }
            else
              { final byte[] ret = photoToBytes( bitmap );
                if ( Logger.get().isEnabled() )
                  Logger.get().d( TAG, "photoToBytes() Original - Size: " + bytes.length + " Resolution: " + bitmap.getWidth() + "x" + bitmap.getHeight() );
                return ret;
              }
          }
        catch ( final Exception e )
          { Logger.get().a( TAG, "photoToBytes()", e ); }
        // Empty array on any failure. A missing photo also ends here: getCacheFile creates an
        // empty file, decoding yields null, and the null bitmap throws.
        return new byte[] {};
      }


    /**
     * Read as an area budget of 3000 * 2000 = 6,000,000 pixels by compressIfNecessary, not as
     * separate width and height bounds.
     */
    private static Pair<Integer, Integer> maxUploadImageSize ()
      { return Pair.create( 3000, 2000 ); }


    /***********************************************************************************************
     * <p>Checks a bitmap if its image size is below a maximum (determined in <code>maxUploadImageSize</code>).
     * If it exceeds the maximum, the image is scaled to the maximum while reserving the original
     * aspect ratio.</p>
     *
     * @param org Original bitmap, must not be {@code null}.
     * @return Potentially scaled down bitmap
     **********************************************************************************************/
    public static Bitmap compressIfNecessary ( final Bitmap org )
      { final Pair<Integer, Integer> sizeMax;
        Bitmap ret = org;
        sizeMax = maxUploadImageSize();
        // The limit is on total pixel count, not on each side. A 6000x1000 image (6,000,000 px)
        // passes unscaled even though it is wider than 3000. The product is formed in double.
        if ( (double ) ret.getWidth() * ret.getHeight() > ( double ) sizeMax.first * sizeMax.second )
          { final double ratio = Math.sqrt(((double ) sizeMax.first) * sizeMax.second / (( double ) ret.getWidth() * ret.getHeight() ));
            // The addition binds tighter than the mask, so this is (round + 7) & ~7 and rounds the
            // width up to a multiple of 8. For 4000x3000 (12,000,000 px) the ratio is
            // sqrt(6,000,000 / 12,000,000) ≈ 0.7071, so 2828 becomes 2832 and the height is 2832 /
            // (4000 / 3000) = 2124. Rounding up can leave the result slightly above the pixel
            // limit.
            final int w1 = ( int ) Math.round( ret.getWidth() * ratio ) + 7 & ~ 7;
            final int h1 = ( int ) Math.round( w1 / (( double ) ret.getWidth() / ret.getHeight() ));
            Logger.get().d( TAG, "compressIfNecessary() " + ret.getWidth() + "x" + ret.getHeight() + " -> " + w1 + "x" + h1 );
            ret = Bitmap.createScaledBitmap( ret, w1, h1, true );
          }
        return ret;
      }


    /***********************************************************************************************
     * <p>Checks a bitmap if its image size is below the given target size. If it exceeds the target,
     * the image is scaled to the target while reserving the original aspect ratio.</p>
     *
     * @param org Original bitmap, must not be {@code null}.
     * @param target The desired target size
     * @return Potentially scaled down bitmap
     **********************************************************************************************/
    public static Bitmap compressForTarget ( final Bitmap org, final Rect target )
      { Bitmap ret = org;

        // If both target sides are zero, the bitmap is returned unchanged.
        if ( target.width() != 0 || target.height() != 0 )
          { double w1 = target.width();
            double h1 = target.height();

            // If only one side of the target is zero, it is derived from the bitmap's aspect
            // ratio. For a 4000x3000 bitmap and a target of 800x0, h1 = 800 * 3000 / 4000 = 600.
            if ( w1 == 0.0 && h1 != 0.0 )
              w1 =  h1 * ret.getWidth() / ret.getHeight();
            else if ( w1 != 0.0 && h1 == 0.0 )
              h1 =  w1 * ret.getHeight() / ret.getWidth();

            // Only shrinks. A bitmap already at or below the target area is returned as is.
            if ( ret.getWidth() * ret.getHeight() > w1 * h1 )
              {  final double ratio = Math.sqrt( w1 * h1 / ( ret.getWidth() * ret.getHeight() ));
                 // Same rounding up to a multiple of 8 as in compressIfNecessary. The result may
                 // therefore exceed the target area by a few pixels.
                 final int w2 = ( int ) Math.round( ret.getWidth() * ratio ) + 7 & ~ 7;
                 final int h2 = ( int ) Math.round( w2 / (( double ) ret.getWidth() / ret.getHeight() ));
                 Logger.get().d( TAG, "compressIfNecessary() " + ret.getWidth() + "x" + ret.getHeight() + " -> " + w2 + "x" + h2 );
                 ret = Bitmap.createScaledBitmap( ret, w2, h2, true );
              }
          }
        return ret;
      }


    /***********************************************************************************************
     * <p>Converts a picture provided as a bitmap into a byte array of binary data that adheres to
     * JPEG aquivalent.</p>
     *
     * @param bitmap The image as a bitmap
     * @return Image as bytearray
     **********************************************************************************************/
    private static byte[] photoToBytes ( final Bitmap bitmap )
      { try { return asByteArray( compressIfNecessary( bitmap ), IMG_FORMAT ); }
        catch ( final Throwable t )
          { Logger.get().a( TAG, "photoToBytes()", t ); }
        return new byte[] {};
      }


    /***********************************************************************************************
     * <p>Converts a picture provided as a bitmap into a byte array of binary data</p>
     *
     * @param bitmap The image as a bitmap
     * @return Image as bytearray
     **********************************************************************************************/
    public static byte[] asByteArray ( final Bitmap bitmap, final Bitmap.CompressFormat targetFormat )
      { try
          { final ByteArrayOutputStream bc = new ByteArrayOutputStream();
            // compress returning false is turned into an exception so that the caller gets an
            // empty array instead of partial data.
            if ( !bitmap.compress( targetFormat, IMG_QUALITY, bc ))
              throw new IllegalStateException( "The image could not be compressed into " + targetFormat );
            return bc.toByteArray();
          }
        catch ( final Throwable t )
          { Logger.get().a( TAG, "asByteArray()", t ); }
        return new byte[] {};
      }


    /*********************************************************************************************/
    public static Bitmap rotateBitmap( final Bitmap source, final int orientation )
      { final Matrix matrix;
        matrix = new Matrix();
        // Maps EXIF orientation to a matrix. Negative angles are counter-clockwise, so -90 is the
        // same as 270.
        switch ( orientation )
          { case ExifInterface.ORIENTATION_NORMAL:
              return source;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
              matrix.setScale( -1, 1 );
              break;

            case ExifInterface.ORIENTATION_ROTATE_180:
              matrix.setRotate( 180 );
              break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
              // A 180° rotation followed by a horizontal mirror equals a vertical flip.
              matrix.setRotate( 180 );
              matrix.postScale( -1, 1 );
              break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
              matrix.setRotate( 90 );
              matrix.postScale( -1, 1 );
              break;

            case ExifInterface.ORIENTATION_ROTATE_90:
              matrix.setRotate( 90 );
              break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
              matrix.setRotate( -90 );
              matrix.postScale( -1, 1 );
              break;

            case ExifInterface.ORIENTATION_ROTATE_270:
              matrix.setRotate( -90 );
              break;

            default:
              return source;
          }
        // For the 90° and 270° cases the result has width and height swapped.
        return Bitmap.createBitmap( source, 0, 0, source.getWidth(), source.getHeight(), matrix, true );
      }


    /***********************************************************************************************
     * <p>Rotates a image given as image file as bitmap. The file is further checked to the size,
     * whether it is above to a limit given by <code>maxUploadImageSize()</code>. Scales an image
     * bitmap to another file a the specified target.</p>
     *
     * @param source Image source data
     * @param targetFolder Destination folder. Note, must be present before calling this method
     * @param orientation Image orientation
     * @return Image file that has been generated.
     * @throws Exception In case of any problem
     **********************************************************************************************/
    public static File compressPicture ( final @NonNull Uri source, final @NonNull File targetFolder, final @NonNull String targetName,
                                         final @NonNull Bitmap.CompressFormat targetFormat, final int orientation )
      throws Exception
      { if ( targetFormat != Bitmap.CompressFormat.JPEG && targetFormat != Bitmap.CompressFormat.PNG )
          throw new IllegalArgumentException( "Wrong target format: " + targetFormat + ", expected JPG or PNG only" );
        // The extension follows the format. An existing file of that name is overwritten.
        final File target = new File( targetFolder, targetName + ( targetFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png" ));
        // The target file is created or truncated when the stream opens, before decoding. It
        // therefore exists even if decoding or saving throws.
        try ( final InputStream inp = YellowFleetApp.getAppContext().getContentResolver().openInputStream( source );
              final OutputStream sos = new FileOutputStream( target ))
          { final Bitmap original = compressIfNecessary( Objects.requireNonNull( BitmapFactory.decodeStream( inp )));
            // PNG ignores the quality argument. JPEG here uses 85, not IMG_QUALITY.
            if ( !rotateBitmap( original, orientation ).compress( targetFormat, ( targetFormat == Bitmap.CompressFormat.JPEG ) ? 85 : 100, sos ))
              throw new IllegalStateException ( "The image could not be saved into file " + target );
          }
        return target;
      }


    /*********************************************************************************************/
    public static ChainableFuture<Drawable> loadImageDirect ( final File file, final int maxHeight )
      { return ChainableFuture.produceAsync( ()->
          { return convertFromLoad( BitmapFactory.decodeFile( file.getAbsolutePath() ), maxHeight ); },
          QueuedExecutor.Pool.instance().byName( "AG.common" ));
      }


    /***********************************************************************************************
     * <p>Loads an image either from the cache or from network. If the image is fetched from network,
     * it is put into the cache</p>
     *
     * @param sURL URL, which target an image resource somewhr on a web server.
     * @param pxHeight Max. allowed height of the image in pixel. Yse <code>0</code> for unlimited.
     * @return Future with the drawable of the loaded image
     **********************************************************************************************/
    public static ChainableFuture<Drawable> loadImageCached ( final String sURL, final int pxHeight )
      { return ChainableFuture.produceAsync( ()->
          { final File cacheDirectory = new File( getCacheRoot( YellowFleetApp.getAppContext() ), "dl_images" );
            Bitmap ret = null;
            // Without a cache directory, or if the file is absent, ret stays null and the next
            // stage fetches from the network.
            if ( cacheDirectory.isDirectory() )
              { final String filename = sURL.hashCode() + ".png";
                final File cached = new File( cacheDirectory, filename );
                try { ret = BitmapFactory.decodeFile( cached.getAbsolutePath() ); }
                catch ( final Throwable t )
                  { /*Nothing to do*/ }
              }
            return ret;
          }).thenApplyAsync(( Bitmap image )->
          { if ( image == null )
              { final HttpsURLConnection conn = ( HttpsURLConnection ) new URL( sURL ).openConnection();
                conn.setRequestMethod( "GET" );
                conn.setReadTimeout( 30000 );
                conn.setConnectTimeout( 30000 );
                conn.connect();
                try ( final BufferedInputStream strmBuffer = new BufferedInputStream( conn.getInputStream(), 8192 ))
                  { image = Objects.requireNonNull( BitmapFactory.decodeStream( strmBuffer )); }
                conn.disconnect();
                // The image is cached only after a successful decode. Write errors are ignored.
                sureSaveImageCache( sURL, image );
              }
            return convertFromLoad( image, pxHeight );
          }, DefaultExecutor.instancePerformance());
      }


    /*********************************************************************************************/
    private static void sureSaveImageCache ( final @NonNull String sURL, final @NonNull Bitmap image )
      { final File cacheDirectory = new File( getCacheRoot( YellowFleetApp.getAppContext() ), "dl_images" );
        // mkdir creates only the last level, so the cache root must already exist.
        if ( cacheDirectory.isDirectory() || cacheDirectory.mkdir() )
          { final String filename = sURL.hashCode() + ".png";
            final File cached = new File( cacheDirectory, filename );
            try ( FileOutputStream out = new FileOutputStream( cached ))
              { image.compress( Bitmap.CompressFormat.PNG, 100, out ); }
            catch ( final Throwable t )
              { /*Nothing to do*/ }
          }
      }


    /*********************************************************************************************/
    private static BitmapDrawable convertFromLoad ( Bitmap image, final int pxHeight )
      { final int height = image.getHeight();

        // A pxHeight of zero or less means no limit. Only images taller than pxHeight are scaled
        // down.
        if ( pxHeight > 0 && pxHeight < height )
          { final int width = Math.round( image.getWidth() / (( float ) height / pxHeight )) + 7 & ~ 7;
            image = Bitmap.createScaledBitmap( image, width, ( int ) Math.round( width / (( double ) image.getWidth() / image.getHeight() )), true );
          }
        return new BitmapDrawable( YellowFleetApp.getAppContext().getResources(), image );
      }


    /*********************************************************************************************/
    private static class ImageLoaderObserver implements DefaultLifecycleObserver
      { private boolean                   mAlive;
        /**
         * -1 means not shown yet, 0 means fading, 1 means the fade ended while paused and alpha
         * was not restored, and 2 means fully visible.
         */
        private int                       mAnimationCompleted = -1;
        private boolean                   mLoaded = false;

        private final boolean             mAnimated;
        private final ChainableFuture<Drawable> mImage;
        private final ImageView           mView;
        private final ImageView.ScaleType mScaling;


        private ImageLoaderObserver ( final ImageView view, final File image, final boolean withLifecycle, final int pxHeight, final boolean animated,
                                      final ImageView.ScaleType scaling )
          { mAnimated = animated;
            // Without a lifecycle the observer counts as alive at once, so the image appears as
            // soon as loading finishes. With a lifecycle it waits for onResume.
            mAlive = ! withLifecycle;
            mScaling = scaling;
            mView = view;

            // Runs on the UI thread. If the view is not alive at completion, the drawable stays in
            // the future and onResume shows it. mLoaded prevents showing it twice.
            mImage = loadImageDirect( image, pxHeight ).whenCompleteUI(( Drawable im, final Throwable e )->
              { if ( im != null && mAlive && !mLoaded )
                  appearImage( im );
                else if ( e != null )
                  Logger.get().e( TAG, "loadImageToView() failed", e );
              });
          }


        private void appearImage ( final Drawable im )
          { mLoaded = true;
            if ( mScaling != null )
              mView.setScaleType( mScaling );
            mView.setImageDrawable( im );
            // Without fade-in the state jumps straight to 2. With fade-in the view starts fully
            // transparent.
            if (( mAnimationCompleted = mAnimated ? 0 : 2 ) == 0 )
              { mView.setImageAlpha( 0 );
                final ValueAnimator alphaFader = ValueAnimator.ofInt( 0, 255 );
                alphaFader.setInterpolator( new DecelerateInterpolator() );
                alphaFader.addUpdateListener(( final ValueAnimator va )->
                  { final int alpha = ( Integer ) va.getAnimatedValue();
                    // Alpha updates while paused are dropped. The view keeps its last alpha until
                    // the end or onResume.
                    if ( mAlive )
                      mView.setImageAlpha( alpha );
                  });
                alphaFader.addListener( new Animator.AnimatorListener()
                  { @Override public void onAnimationStart( final Animator animation ) { /*Nothing to do*/ }
                    @Override public void onAnimationRepeat( final Animator animation ) { /*Nothing to do*/ }
                    @Override public void onAnimationCancel( final Animator animation )
                      { onAnimationEnd( animation ); }
                    @Override public void onAnimationEnd( final Animator animation )
                      { ++mAnimationCompleted;
                        if ( mAlive )
                          { ++mAnimationCompleted;
                            mView.setImageAlpha( 255 );
                          }
                      }
                  });
                alphaFader.start();
              }
          }


        @Override
        public void onResume( @NonNull final LifecycleOwner owner )
          { mAlive = true;
            // A failed load makes get() throw here. That is swallowed because the completion
            // callback already logged it.
            if ( !mLoaded && mImage.isDone() )
              { try { appearImage( mImage.get() ); }
                catch ( final Throwable t )
                  { /*May not happen here. Should be handled in other stages or ignored*/ }
              }
            else if ( mLoaded && mAnimationCompleted == 1 )
              { mAnimationCompleted = 2;
                mView.setImageAlpha( 255 );
              }
          }


        @Override
        public void onPause( @NonNull final LifecycleOwner owner ) { mAlive = false; }


        @Override
        public void onDestroy( @NonNull final LifecycleOwner owner )
          { mAlive = false;
            // Unregisters itself so the owner's lifecycle no longer references the view.
            owner.getLifecycle().removeObserver( this );
          }
      }


    /*********************************************************************************************/
    public static class ImageLoaderBuilder
      { private final File                         mFile;
        private final ImageView                    mView;
        private LifecycleOwner                     mParent = null;
        private int                                mMaxHeightPixel = 0;
        private boolean                            mWithFadeIn = false;
        private ImageView.ScaleType                mScaling = null;


        private ImageLoaderBuilder ( final File file, final ImageView view )
          { mFile = file;
            mView = view;
          }


        public static ImageLoaderBuilder instance ( final File file, final ImageView view )
          { return new ImageLoaderBuilder( file, view ); }


        public ImageLoaderBuilder lifecycle ( final LifecycleOwner owner )
          { mParent = owner;
            return this;
          }


        public ImageLoaderBuilder maxHeight ( final int pixel )
          { mMaxHeightPixel = pixel;
            return this;
          }


        public ImageLoaderBuilder fadeIn ()
          { mWithFadeIn = true;
            return this;
          }


        public ImageLoaderBuilder scaling ( final ImageView.ScaleType scaling )
          { mScaling = scaling;
            return this;
          }


        public void load()
          { final ImageLoaderObserver observer = new ImageLoaderObserver( mView, mFile, mParent != null, mMaxHeightPixel,
                                                                          mWithFadeIn, mScaling );
            // Without an owner the observer is not registered. Only the future's callback keeps it
            // reachable.
            if ( mParent != null )
              mParent.getLifecycle().addObserver( observer );
          }
      }
  }
