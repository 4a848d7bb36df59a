package de.belmeza.yellowfleetapp.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;


import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.database.CustomDialogTable.CustomDialogEntry;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.exceptions.FileAlreadyExistsException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p><b>Title:</b> PrintFormToPdf</p>
 * <p>Class to extract fields from a form ID stored in the device database and create a nice Pdf
 * output for it. To view the Pdf use {@link #shareOnSuccess(Uri)}, which opens a viewer with
 * {@link Intent#ACTION_VIEW} and mime type {@link #MIME_PDF}. The user has to
 * select a folder where to store the result Pdf file into.</p>
 */
public class PrintFormToPdf
   {
   private static final String        KEY_PDF_SETTING_PDF_NAME          = "export.pdf.setting.name";
   private static final String        KEY_PDF_SETTING_OVERWRITE         = "export.pdf.setting.overwrite";
   private static final String        KEY_PDF_SETTING_BMP_DRAFT         = "export.pdf.setting.bmp.draft";
   private static final String        KEY_PDF_SETTING_PRINT_EMPTY       = "export.pdf.setting.print.empty";
   private static final String        KEY_PDF_SETTING_CHILDREN          = "export.pdf.setting.children.together";

   public enum PictureQuality { ORIGINAL, FOR_PRINT, FOR_WEB }

   private static final float         PAGE_HEAD_HEIGHT                  = 50f;
   private static final float         PAGE_FOOTER_HEIGHT                = 50f;
   private static final float         PAGE_X_PADDING                    = 36f;
   private static final float         PAGE_HEAD_PADDING                 = 10f;

   private final Uri                  mTargetPath;
   private final long                 mPnfIdNominal;
   private final long                 mCurrentTime;
   private final String               mPdfOutputName;
   private final boolean              mThrowOnExist;
   private final PictureQuality       mReduceBitmapQuality;
   private final boolean              mPrintEmptyFields;
   private final boolean              mChildrenTogether;
   private final List<IdValues>       mPnfOfAll                         = new ArrayList<>();

   private final Typeface             mFontLight;
   private final Typeface             mFontLightCond;
   private final Typeface             mFontRegular;
   private final Typeface             mFontBold;
   private String                     mTitle                            = null;
   private static final String        MIME_PDF                          = "application/pdf";

   private static final String        TAG                               = "PrintFormToPdf";


   /**
    * <p><b>Title:</b> PrintFormToPdf</p>
    * <p>Class to extract fields from a form ID stored in the device database and create a nice Pdf
    * output for it. To view the Pdf use {@link #shareOnSuccess(Uri)}.</p>
    *
    * @param outputPath            the output folder, where to store the result
    * @param pnfId                 the form id to archive
    * @param pdfOutputName         the Pdf name of the output
    * @param throwOnExist          <i>true</i> to throw an exception on the case, that the output name
    *                              already exists
    * @param reduceBitmapQuality   the quality to reduce the pictures to
    * @param printEmptyFields      TRUE to insert empty fields in resulting Pdf
    * @param childrenTogether      should children form include in Pdf
    */
   public PrintFormToPdf(Uri outputPath, long pnfId, String pdfOutputName, boolean throwOnExist, PictureQuality reduceBitmapQuality, boolean printEmptyFields, boolean childrenTogether)
      {
      mTargetPath = outputPath;
      mPnfIdNominal = pnfId;
      // The time is taken once, so every page footer shows the same print time.
      mCurrentTime = System.currentTimeMillis();
      // An empty name is stored as null, so the title is used instead.
      mPdfOutputName = pdfOutputName == null || pdfOutputName.isEmpty() ? null : pdfOutputName;
      mThrowOnExist = throwOnExist;
      mReduceBitmapQuality = reduceBitmapQuality;
      mPrintEmptyFields = printEmptyFields;
      mChildrenTogether = childrenTogether;

      mFontLight = ResourcesCompat.getFont(YellowFleetApp.getAppContext(), R.font.interstate_light);
      mFontLightCond = ResourcesCompat.getFont(YellowFleetApp.getAppContext(), R.font.interstate_light_condensed);
      mFontRegular = ResourcesCompat.getFont(YellowFleetApp.getAppContext(), R.font.interstate_regular);
      mFontBold = ResourcesCompat.getFont(YellowFleetApp.getAppContext(), R.font.interstate_bold);
      }

   public ChainableFuture<Uri> print()
      {
      // Fields are read first, off the caller's thread. Drawing then gets their result and yields
      // the Uri of the written file.
      return ChainableFuture.produceAsync(this :: fetchFields).thenApplyAsync(this :: draw);
      }

   public static void shareOnSuccess(Uri outputDocument)
      {
      try
         {
         Context context = YellowFleetApp.getAppContext();
         context.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(outputDocument, MIME_PDF)
            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
               | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
               | Intent.FLAG_ACTIVITY_NEW_TASK
               | Intent.FLAG_ACTIVITY_NO_HISTORY));
         }
      catch (Throwable ignore)
         {
         // Any failure to start a viewer, such as none being installed, only shows a toast.
         AppUtils.toast(R.string.no_suitable_app, true);
         }
      }

   private PrintData fetchFields() throws Exception
      {
      determineEffectivePnf();

      // The id list is built as "(a,b,c)" for the IN clause. It holds numeric ids only, and at
      // least the main form is always present.
      StringBuilder pnfQueryList = new StringBuilder(String.valueOf(mPnfOfAll.get(0).mPnfId));
      for (int i=1; i<mPnfOfAll.size(); i++)
         pnfQueryList.append(',').append(mPnfOfAll.get(i).mPnfId);
      pnfQueryList.insert(0, '(').append(')');

      String selection = "pnfid IN " + pnfQueryList;
      try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, null, selection,  null, "pnfid ASC"))
         {
         if (cursor != null && cursor.moveToFirst())
            {
            Long currentPnf = null;
            List<CustomDialogEntry> allEntries = null;

            final Map<Long, List<CustomDialogEntry>> allFormFields = new HashMap<>();
            while (true)
               {
               PnfTable pnf = PnfTable.getItem(cursor);
               for (IdValues idValues : mPnfOfAll)
                  {
                  if (idValues.mPnfId == pnf.PnfId && idValues.mLastUpdate == 0)
                     {
                     // Only the first row seen for a form sets its timestamp. A form that is not
                     // STATUS_COMPLETE keeps 0, which later prints as "not sent".
                     idValues.mLastUpdate = pnf.Status == MSG_STATE.STATUS_COMPLETE ? pnf.UpdateTime : 0;
                     break;
                     }
                  }


               // The title comes from the first row in pnfid order. It is used for the page head
               // and as the file name when no name was given.
               if (mTitle == null)
                  mTitle = pnf.Title;

               // The cursor is ordered by pnfid, so all rows of one form are adjacent. Their
               // entries are merged into one list, and the list is sorted by Position once the
               // next form starts.
               if (Objects.equals(currentPnf, pnf.PnfId) && allEntries != null)
                  {
                  allEntries.addAll(Arrays.asList(pnf.Data));
                  }
               else
                  {
                  // sort previous, if not done
                  if (allEntries != null)
                     allEntries.sort((customDialogEntry, other) -> customDialogEntry.Position - other.Position);

                  // create a new
                  allEntries = new ArrayList<>();
                  allFormFields.put(currentPnf = pnf.PnfId, allEntries);

                  // add data
                  allEntries.addAll(Arrays.asList(pnf.Data));
                  }

               // check, if it is the end
               if (!cursor.moveToNext())
                  break;
               }

            // sort last
            allEntries.sort((customDialogEntry, other) -> customDialogEntry.Position - other.Position);

            // finally, we can print our data
            PrintData rv = new PrintData(FirmProperties.LogoManager.instance().obtain().get());

            // start with the fields of the main form
            List<CustomDialogEntry> nodeFields = Objects.requireNonNull(allFormFields.get(mPnfOfAll.get(0).mPnfId));
            for (int i=0; i<nodeFields.size(); i++)
               {
               CustomDialogEntry field = nodeFields.get(i);

               if (field.Type == CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM)
                  {
                  String title = field.Form.Title;

                  if ((title == null || title.isEmpty()))
                     title = field.Title;

                  // Title and value are swapped on the loaded entry itself. From here on,
                  // getValue() holds the subform's name, which the child headers reuse.
                  field.Title = YellowFleetApp.getAppContext().getString(R.string.subform);
                  field.setValue(title);

                  // We need to know, if we have to jump to any children node
                  if (mChildrenTogether)
                     {
                     int ctr = 1;
                     for (int j=1; j<mPnfOfAll.size(); j++)
                        {
                        IdValues subPnfId = mPnfOfAll.get(j);
                        if (field.Form.Id == subPnfId.mDialogId)
                           {
                           // do beginning..
                           CustomDialogEntry header = new CustomDialogEntry();
                           header.setValue(field.getValue() + " (" + ctr++ + ")");
                           header.Type = CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM;
                           rv.fields().add(new BackData(header, false));

                           List<CustomDialogEntry> subNodeFields = Objects.requireNonNull(allFormFields.get(subPnfId.mPnfId));
                           for (int k=0; k<subNodeFields.size(); k++)
                              {
                              CustomDialogEntry subField = subNodeFields.get(k);
                              CustomDialogEntry nextSubPic = k+1 < subNodeFields.size() ? subNodeFields.get(k+1) : null;
                              addFieldEntries(rv.fields(), subField, nextSubPic);
                              }

                           // do end tag but use min and max to transfer current state
                           CustomDialogEntry ending = new CustomDialogEntry();
                           ending.setValue(null);
                           ending.Type = CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM;
                           // The end marker has no field of its own for a timestamp, so the
                           // child's 64-bit last update is split across Min (low 32 bits) and Max
                           // (high 32 bits). drawSubform joins them again. For 4294967297 (2^32 +
                           // 1), Min = 1 and Max = 1.
                           ending.Min = (int) (subPnfId.mLastUpdate & 0xFFFFFFFF);
                           ending.Max = (int) (subPnfId.mLastUpdate >> 32);
                           rv.fields().add(new BackData(ending, false));
                           }
                        }
                     // The subform entry itself is never added in this mode. Only the
                     // header/fields/end blocks above represent it.
                     continue; // can be continued here
                     }
                  else
                     field.Type = CustomDialogEntry.FORM_ELEMENT.TYPE_TEXT500;
                  }

               // find out, if we have the next field and if this is a picture
               CustomDialogEntry nextEntry = i+1 < nodeFields.size() ? nodeFields.get(i+1) : null;
               addFieldEntries(rv.fields(), field, nextEntry);
               }

            return rv;
            }
         else
            throw new IllegalStateException("One of the PNF-ID " + pnfQueryList + " is corrupt.");
         }
      }

   private void addFieldEntries(List<BackData> list, CustomDialogEntry field, CustomDialogEntry nextEntry)
      {
      // Check if we have a multi-page entry for a picture field
      if (field.Type.isImagination() && field.getValue() != null && !field.getValue().isEmpty())
         {
         try
            {
            // Json value maybe replace to file path of dir
            File rootPath = StorageUtils.resolveFilePath(field.getValue());
            if (rootPath.isDirectory())
               {
               // We found a dir with the element. So list all child files and sort the files by name
               File[] containedFiles = rootPath.listFiles((dir, name) -> name.endsWith(DocumentScannerUtils.instance().getEnding()) || name.toLowerCase(Locale.ROOT).endsWith(".jpg") || name.toLowerCase(Locale.ROOT).endsWith(".png"));
               if (containedFiles != null && containedFiles.length > 0)
                  {
                  Arrays.sort(containedFiles, (file1, file2) -> file1.getName().compareToIgnoreCase(file2.getName()));

                  // ok we have good files
                  for (int i=0; i < containedFiles.length;)
                     {
                     CustomDialogEntry subEntry = new CustomDialogEntry();
                     subEntry.Type = field.Type;
                     subEntry.Position = field.Position;
                     // Pages are numbered "(i/n)" only when there is more than one file, for
                     // example "Photo (2/3)".
                     subEntry.Title = containedFiles.length > 1 ? field.Title + " (" + (i + 1) + "/" + containedFiles.length + ")" : field.Title;
                     subEntry.setValue(containedFiles[i].getAbsolutePath());

                     ++i;      // to select the next entry
                     // Each page of a multi-page picture reports a following picture, and so does
                     // the last one if the next form field is also a picture. The two-per-page
                     // sizing relies on this.
                     boolean hasNextPic = i < containedFiles.length || (nextEntry != null && nextEntry.Type.isImagination());

                     list.add(new BackData(subEntry, hasNextPic));
                     }
                  // The original directory entry is replaced by its files and is not added itself.
                  return;
                  }
               }
            }
         catch (Throwable e)
            {
            Logger.get().w(TAG, "Could not resolve multi-page directory for field: " + field.Title, e);
            }
         }

      // remember, if there is a picture to follow for the formatting
      boolean hasNextPic = nextEntry != null && nextEntry.Type.isImagination();
      list.add(new BackData(field, hasNextPic));
      }

   private void determineEffectivePnf()
      {
      // first, we need to know the form, if it is a child
      long parentId;
      try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, new String[] { "parentpnfid" }, "pnfid = ?", new String[] { String.valueOf(mPnfIdNominal) }, null))
         {
         if (cursor != null && cursor.moveToFirst())
            parentId = cursor.getLong(cursor.getColumnIndexOrThrow("parentpnfid"));
         else
            throw new IllegalStateException("No PNF found");
         }

      // Nothing to do if we do not want to print children together
      if (mChildrenTogether)
         gatherChildren(parentId == 0 ? mPnfIdNominal : parentId);
      else
         mPnfOfAll.add(new IdValues(0, mPnfIdNominal));
      }

   private void gatherChildren(long parentPnfId)
      {
      mPnfOfAll.add(new IdValues(0, parentPnfId));
      try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, new String[] { "pnfid", "dialogid" }, "parentpnfid = ?", new String[] { String.valueOf(parentPnfId) }, null))
         {
         if (cursor != null && cursor.moveToFirst())
            {
            while (true)
               {
               long pnfId = cursor.getLong(cursor.getColumnIndexOrThrow("pnfid"));
               long dialogId = cursor.getLong(cursor.getColumnIndexOrThrow("dialogid"));

               // is it already inserted
               for (IdValues other : mPnfOfAll)
                  {
                  if (other.mPnfId == pnfId)
                     {
                     // Already listed forms are marked with dialog id 0 and skipped. A child whose
                     // own dialog id is 0 is skipped the same way, and the root entry is the only
                     // one added with 0.
                     dialogId = 0;
                     break;
                     }
                  }

               if (dialogId != 0)
                  mPnfOfAll.add(new IdValues(dialogId, pnfId));

               if (!cursor.moveToNext())
                  break;
               }
            }
         }
      }

   private Uri draw(PrintData printData) throws Exception
      {
      // Create new document and make the loop for ALL elements
      PdfDocument document = new PdfDocument();
      try
         {
         // do the printing loop
         AtomicInteger pageCounter = new AtomicInteger(0);
         DrawData activePage = null;
         for (BackData field : printData.fields())
            {
            // A field that does not fit closes the current page and is tried again on a new page,
            // where it counts as the first field. The loop leaves only once drawField returns true
            // with a page open.
            do
               {
               if (activePage == null)
                  {
                  // start a new page
                  activePage = new DrawData(document, pageCounter.incrementAndGet(), mFontRegular, mFontLight, mFontLightCond, mFontBold);

                  // We need to draw a header at first
                  drawPageHead(activePage, pageCounter.get());

                  // remember HAVE TO: If this is the first directly on a page, no indent.
                  field.pageStart().set(true);
                  }
               else
                  // not first
                  field.pageStart().set(false);

               // try to write the current field
               if (!drawField(field, activePage))
                  {
                  drawPageFooter(activePage, printData.logo());
                  document.finishPage(activePage.page);
                  activePage = null;
                  }
               } while (activePage == null);
            }

         // finish the last page
         if (activePage != null)
            {
            drawPageFooter(activePage, printData.logo());
            document.finishPage(activePage.page);
            }

         // Without a chosen name, the form title becomes the file name.
         String baseName = (mPdfOutputName == null || mPdfOutputName.isEmpty()) ? mTitle : mPdfOutputName;
         // ".pdf" is appended unless the name already contains ".pdf" anywhere,
         // case-insensitively. "Report" becomes "Report.pdf", and "report.PDF" stays as it is.
         String outputName = baseName.toLowerCase().lastIndexOf(".pdf") < 0 ? baseName + ".pdf" : baseName;

         // now, we open the stream
         DocumentFile targetDir = Objects.requireNonNull(DocumentFile.fromTreeUri(YellowFleetApp.getAppContext(), mTargetPath));
         DocumentFile targetFile = targetDir.findFile(outputName);
         // An existing file of the same name either aborts the export or is deleted first, so
         // createFile does not receive a taken name.
         if (targetFile != null)
            {
            if (mThrowOnExist)
               throw new FileAlreadyExistsException("File " + targetFile.getName() + " already exists.");
            else if (!targetFile.delete())
               throw new IOException("File + " + outputName + " could not be deleted.");
            }

         // Now, we have the file, open it.
         Uri result = Objects.requireNonNull(targetDir.createFile(MIME_PDF, outputName)).getUri();
         try (OutputStream output = YellowFleetApp.getAppContext().getContentResolver().openOutputStream(result))
            {
            // .. and write the file
            document.writeTo(output);
            }
         return result;
         }
      finally
         {
         // The document is closed on every path, including a failed write or an existing target.
         document.close();
         }
      }

   private void drawPageHead(DrawData activePage, int pageCounter)
      {
      // first, draw the current page count on right position
      float headSize = activePage.mMetricsPageFirst.bottom - activePage.mMetricsPageFirst.top;
      float vOffset = (PAGE_HEAD_HEIGHT - headSize) / 2;

      String page = YellowFleetApp.getAppContext().getString(R.string.document_print_to_pdf_head, pageCounter);
      float lenPage = activePage.mTextPageHeadFirst.measureText(page);

      // Subtracting the metrics top (a negative value) turns the top of the vertically centred
      // text into its baseline. The page count ends at the right margin, 36 + 518 = 554 pt.
      activePage.surface.drawText(page, PAGE_X_PADDING + activePage.mWidth - lenPage, vOffset - activePage.mMetricsPageFirst.top, activePage.mTextPageHeadFirst);

      // .. and second, draw a title on left
      headSize = activePage.mMetricsPageSecond.bottom - activePage.mMetricsPageSecond.top;
      vOffset = (PAGE_HEAD_HEIGHT - headSize) / 2;
      activePage.surface.drawText(mTitle, PAGE_X_PADDING, vOffset - activePage.mMetricsPageSecond.top, activePage.mTextPageHeadSecond);

      // .. and third, draw a simple line under that information
      activePage.surface.drawLine(0, PAGE_HEAD_HEIGHT-1, activePage.surface.getWidth(), PAGE_HEAD_HEIGHT-1, activePage.mSimpleLine);
      }

   private void drawPageFooter(DrawData activePage, Bitmap logo)
      {
      // first, draw a simple line above the footer
      float endOfLine = activePage.surface.getHeight() - PAGE_FOOTER_HEIGHT;
      activePage.surface.drawLine(0, endOfLine, activePage.surface.getWidth(), endOfLine, activePage.mSimpleLine);

      float footerSize = activePage.mMetricsFooter.bottom - activePage.mMetricsFooter.top;
      float vOffset = (PAGE_FOOTER_HEIGHT - footerSize) / 2;

      // create a date and a time string for footer left
      long updated = mPnfOfAll.get(0).mLastUpdate;
      String dateString = DateTimeUtils.toDateString(updated);
      String timeString = DateTimeUtils.toShortTimeString(updated);

      // check if this is up-to-date
      String footerLeft = updated == 0 ? YellowFleetApp.getAppContext().getString(R.string.document_print_to_pdf_not_sent) : YellowFleetApp.getAppContext().getString(R.string.document_print_to_pdf_footer_left, dateString, timeString);
      activePage.surface.drawText(footerLeft, PAGE_X_PADDING, endOfLine + vOffset - activePage.mMetricsFooter.top, activePage.mTextFooter);

      // .. and create a date and a time string on right
      dateString = DateTimeUtils.toDateString(mCurrentTime);
      timeString = DateTimeUtils.toShortTimeString(mCurrentTime);

      String footerRight = YellowFleetApp.getAppContext().getString(R.string.document_print_to_pdf_footer_right, dateString, timeString);
      float lenFooterRight = activePage.mTextFooter.measureText(footerRight);

      // and scale the logo with a height of 40pt
      float scaleLogo = (float) logo.getWidth() / (float) logo.getHeight() * (PAGE_FOOTER_HEIGHT - 10);

      // The footer text ends 6 pt left of the logo, and the logo ends at the right margin.
      activePage.surface.drawText(footerRight, PAGE_X_PADDING + activePage.mWidth - scaleLogo - lenFooterRight - 6f, endOfLine + vOffset - activePage.mMetricsFooter.top, activePage.mTextFooter);

      // finally, draw the logo on right edge
      RectF pos = new RectF(PAGE_X_PADDING + activePage.mWidth - scaleLogo, endOfLine + 5, PAGE_X_PADDING + activePage.mWidth, endOfLine + 5 + (PAGE_FOOTER_HEIGHT - 10));
      activePage.surface.drawBitmap(logo, null, pos, null);
      }

   private boolean drawField(BackData field, DrawData activePage) throws Exception
      {
      // A field whose value is empty is left out entirely unless empty fields are requested.
      // Returning true tells the draw loop to go on with the same page.
      if (mPrintEmptyFields || field.field().getValue() == null || !field.field().getValue().isEmpty())
         {
         switch (field.field().Type)
            {
            case TYPE_PICTURE:
            case TYPE_SIGNATURE:
            case TYPE_DOCUMENT:
               return drawPicture(field, activePage);

            case TYPE_SUBFORM:
               return drawSubform(field, activePage);

            default:
               return drawText(field, activePage);
            }
         }
      return true;
      }

   private boolean drawSubform(BackData field, DrawData activePage)
      {
      float desiredY = activePage.mYOffset;

      // only commit drop to next line, if this is NOT the first on page
      if (!field.pageStart().get())
         desiredY += activePage.mMetricsContent.leading * 4;

      Context context = YellowFleetApp.getAppContext();
      // Subform markers use the small footer font, not the content font.
      float lineHeight = activePage.mMetricsFooter.bottom-activePage.mMetricsFooter.top;
      Paint.FontMetrics metrics = activePage.mMetricsFooter;
      Paint textPaint = activePage.mTextFooter;

      // create the text
      String text;
      if (field.field().getValue() != null)
         text = context.getString(R.string.document_print_to_pdf_subform_begin, field.field().getValue());
      else
         {
         // This rebuilds the child's last update from the end marker. toUnsignedLong keeps a low
         // half such as 0x80000000 from sign-extending into the high half. Min = 1 and Max = 1
         // give (1 << 32) | 1 = 4294967297. A result of 0 means the child was not complete, so
         // "not sent" is printed.
         long updated = Integer.toUnsignedLong(field.field().Max) << 32 | Integer.toUnsignedLong(field.field().Min);

         // create a date and a time string for footer left
         String dateString = DateTimeUtils.toDateString(updated);
         String timeString = DateTimeUtils.toShortTimeString(updated);

         // check if this is up-to-date
         String lastUpdated = updated == 0 ? YellowFleetApp.getAppContext().getString(R.string.document_print_to_pdf_not_sent) : YellowFleetApp.getAppContext().getString(R.string.document_print_to_pdf_footer_left, dateString, timeString);
         text = context.getString(R.string.document_print_to_pdf_subform_end) + " (" + lastUpdated + ")";
         }

      // we do not have any head here, so we need to write the line out
      String[] contentLines = breakContent(textPaint, text, activePage);

      // Start printing lines, with a padding of a tenth of the text height above and below
      float textHeight = contentLines.length * (metrics.leading + lineHeight);
      float padding = textHeight * 0.1f;
      float nextPosition = desiredY + textHeight + padding * 2;
      if (nextPosition > activePage.mMaxYOffset)
         // do not move down
         return false;

      // Ok to move down, create the background rect
      activePage.mYOffset = desiredY;
      // The yellow band reaches 18 pt past both side margins. Its height is the text plus 10 %
      // padding above and below. One line of height 12 gives 12 + 2 * 1.2 = 14.4 pt.
      activePage.surface.drawRect(PAGE_X_PADDING - 18, activePage.mYOffset, PAGE_X_PADDING + activePage.mWidth + 18, activePage.mYOffset + textHeight + padding * 2, activePage.mSubformBk);

      activePage.mYOffset += padding;
      for (String line : contentLines)
         {
         activePage.surface.drawText(line, PAGE_X_PADDING, activePage.mYOffset - metrics.top, textPaint);
         activePage.mYOffset += lineHeight;
         activePage.mYOffset += metrics.leading;
         }
      return true;
      }

   private boolean drawText(BackData field, DrawData activePage)
      {
      float desiredY = activePage.mYOffset;

      // only commit drop to next line, if this is NOT the first on page
      if (!field.pageStart().get())
         desiredY += activePage.mMetricsContent.leading * 4;

      // we have a head and content at least, so we have to check if we need a split
      // that fact increases, if we need to split within the head
      Context context = YellowFleetApp.getAppContext();

      // create the text
      String text;
      if (field.field().Type == CustomDialogEntry.FORM_ELEMENT.TYPE_CHECKBOX)
         text = context.getString(field.field().getValue().isEmpty() || field.field().getValue().equals("0") ? R.string.no : R.string.yes);
      else
         text = (field.field().getValue().isEmpty()) ? context.getString(R.string.no_value) : field.field().getValue();

      String[] contentLines = breakContent(activePage.mTextContent, text, activePage);

      // Start printing lines
      float nextPosition = desiredY + (activePage.mLineHeightHead + activePage.mMetricsHead.leading) + (activePage.mLineHeightContent + activePage.mMetricsContent.leading) * contentLines.length;
      if (nextPosition > activePage.mMaxYOffset)
         // do not move down
         return false;

      // Ok to move down
      activePage.mYOffset = desiredY;

      drawHead(field.field().Title, activePage);
      for (String line : contentLines)
         {
         activePage.surface.drawText(line, PAGE_X_PADDING, activePage.mYOffset - activePage.mMetricsContent.top, activePage.mTextContent);
         activePage.mYOffset += activePage.mLineHeightContent;
         activePage.mYOffset += activePage.mMetricsContent.leading;
         }
      return true;
      }

   private String[] breakContent(Paint paint, String text, DrawData activePage)
      {
      List<String> contentLines = new ArrayList<>();

        do
         {
         // trim beginning
         text = text.substring(0).trim();
         int startIndex = 0;
         int length = text.length();

         // Does this fit
         int displayable = paint.breakText(text, true, activePage.mWidth, null);
         if (displayable < length)
            {
            // easier: Split on the last space within the possible range
            int idx = displayable - 1;
            while (idx > 0 && !Character.isSpaceChar(text.charAt(idx)))
               --idx;
            // This breaks at the last space only if one exists after the first character and
            // before the last fitting character. Otherwise the text is cut hard at the measured
            // width. Example: width fits 10 chars of "hello world again", the space is at 5, and
            // the line becomes "hello". The leading space of the rest is removed by trim on the
            // next pass.
            if (idx + 1 > 1 && idx + 1 < displayable)
               displayable = idx;
            }

         contentLines.add(text.substring(startIndex, displayable));
         startIndex = displayable;

         text = text.substring(startIndex);
         } while (text.length() > 0);

      return contentLines.toArray(new String[0]);
      }

   private void drawHead(String text, DrawData activePage)
      {
      activePage.surface.drawText(text, PAGE_X_PADDING, activePage.mYOffset - activePage.mMetricsHead.top, activePage.mTextHead);
      activePage.mYOffset += activePage.mLineHeightHead;
      activePage.mYOffset += activePage.mMetricsHead.leading;
      }

   private boolean drawPicture(BackData field, DrawData activePage) throws Exception
      {
      // No picture, no drawing
      if (field.field().getValue().isEmpty())
         return drawText(field, activePage);

      float desiredY = activePage.mYOffset;

      // only commit drop to next line, if this is NOT the first on page
      if (!field.pageStart().get())
         desiredY += activePage.mMetricsContent.leading * 4;

      float userSpace = activePage.mLineHeightHead + activePage.mMetricsHead.leading;
      Bitmap bitmap = BitmapFactory.decodeFile(StorageUtils.resolveFilePath(field.field().getValue()).getAbsolutePath());
      if (bitmap == null)
         return true;

      float bmpWidth = bitmap.getWidth();
      float bmpHeight = bitmap.getHeight();

      // the density of the page, the page itself has 72 points per inch
      float ppi = activePage.surface.getDensity();

      // we need to define a resize quality for pictures:
      //  * no resize at all => ORIGINAL
      //  * FOR_PRINT: the page width and half the page height in pixels of the page density
      //  * FOR_WEB:   at most 835 x 295 pixels
      if (mReduceBitmapQuality != PictureQuality.ORIGINAL)
         {
         final float maxWidth;
         if (mReduceBitmapQuality == PictureQuality.FOR_PRINT)
            maxWidth = activePage.mWidth / 72f * ppi;
         else
            maxWidth = 835f;
         // FOR_WEB allows at most 835 x 295 px, which is half of 590.
         final float maxHeight = (mReduceBitmapQuality == PictureQuality.FOR_PRINT ? activePage.mHeight / 72f * ppi : 590f) / 2f;

         // and bundle as max pixel possible
         double currentResolution = (double) bmpWidth * bmpHeight;
         // Pixel area is compared, not each side. The resize then fixes only the longer side to a
         // multiple of 16 and leaves the other side of the target at 0.
         if (currentResolution > maxHeight * maxWidth)
            {
            // need bitmap resize to avoid wasting drawing (time and memory), MUST BE 16-compatible
            Rect target;
            if (bmpWidth >= bmpHeight)
               // has a landscape format, so fix the width
               target = new Rect(0, 0, Math.round(maxWidth / 16) * 16, 0);
            else
               // has a portrait format, so fix the height
               target = new Rect(0, 0, 0, Math.round(maxHeight / 16) * 16);
            bitmap = CameraUtils.compressForTarget(bitmap, target);

            // now we have a saver resolution
            bmpWidth = bitmap.getWidth();
            bmpHeight = bitmap.getHeight();
            }
         }

      // truth out the ratio to make the clipping save
      float imageRatio = bmpWidth / bmpHeight;

      // convert the pixel size into page points
      float desiredWidth = bmpWidth / ppi * 72f;
      float desiredHeight = bmpHeight / ppi * 72f;

      // calculate the depending shrink
      if (bmpWidth >= bmpHeight)
         {
         // has a landscape format at least, so fix landscape, but scale is long side?
         if (desiredWidth >= activePage.mWidth)
            {
            desiredHeight = activePage.mWidth / imageRatio;
            desiredWidth = activePage.mWidth;
            }
         }
      else
         {
         if (desiredHeight >= activePage.mHeight / 2)
            {
            desiredHeight = activePage.mHeight / 2;
            desiredWidth = desiredHeight * imageRatio;
            }
         }

      // So, maybe change the size if we have two pictures on one page
      if (field.pageStart().get() && field.hasNextPic())
         {
         // we want to use the space for two pictures. So calculate the max space
         float maxSpace = activePage.mMaxYOffset - activePage.mYOffset - userSpace - userSpace - activePage.mMetricsContent.leading * 4;
         maxSpace /= 2;

         // .. and recalculate the size if not fit
         if (desiredHeight > maxSpace)
            {
            desiredHeight = maxSpace;
            desiredWidth = maxSpace * imageRatio;
            }
         }

      // so, can we print the image
      if (desiredY + desiredHeight + userSpace > activePage.mMaxYOffset)
         {
         // If we can display 3/4 of the image we will do it here, otherwise we will move down
         float splitHeight = desiredY + desiredHeight + userSpace - activePage.mMaxYOffset;
         if (splitHeight < desiredHeight * 0.25f)
            {
            // clip the height that it fit the page
            desiredHeight -= splitHeight;
            desiredWidth = desiredHeight * imageRatio;
            }
         else
            // do not move down
            return false;
         }

      // Ok to move down
      activePage.mYOffset = desiredY;

      // and draw the head for the picture
      drawHead(field.field().Title, activePage);

      float heightForDrawing = activePage.mYOffset + desiredHeight;
      RectF pos = new RectF(PAGE_X_PADDING, activePage.mYOffset, PAGE_X_PADDING + desiredWidth, heightForDrawing);

      activePage.surface.drawBitmap(bitmap, null, pos, null);
      activePage.mYOffset += desiredHeight;

      // notice: ignore the position in the page at this place. This depends on the following inserted picture
      if (!bitmap.isRecycled())
         bitmap.recycle();
      return true;
      }

   /**
    * <p><b>Title:</b> DrawData</p>
    * <p>The drawing state of one page.</p>
    */
   private static class DrawData
      {
      private final float                mWidth;
      private final float                mHeight;
      private final float                mMaxYOffset;
      private final float                mLineHeightHead;
      private final float                mLineHeightContent;

      private final Canvas               surface;
      private final PdfDocument.Page     page;
      private final Paint                mTextHead;
      private final Paint                mTextContent;
      private final Paint                mTextPageHeadFirst;
      private final Paint                mTextPageHeadSecond;
      private final Paint                mTextFooter;
      private final Paint                mSimpleLine;
      private final Paint                mSubformBk;

      private final Paint.FontMetrics    mMetricsHead      = new Paint.FontMetrics();
      private final Paint.FontMetrics    mMetricsContent   = new Paint.FontMetrics();
      private final Paint.FontMetrics    mMetricsPageFirst = new Paint.FontMetrics();
      private final Paint.FontMetrics    mMetricsPageSecond= new Paint.FontMetrics();
      private final Paint.FontMetrics    mMetricsFooter    = new Paint.FontMetrics();

      private final float                mXOffset          = PAGE_X_PADDING;
      private float                      mYOffset          = 60;

      private DrawData(final PdfDocument document, final int pageNumber, final Typeface contentTf, final Typeface lightTf, final Typeface lightCondTf, final Typeface headlineTf)
         {
         // The page is 590 x 835 points. This gives a text width of 590 - 2 * 36 = 518 and a
         // content bottom of 835 - 50 = 785.
         page = document.startPage(new PdfDocument.PageInfo.Builder(590, 835, pageNumber).create());
         surface = page.getCanvas();

         mTextHead = new TextPaint(Paint.ANTI_ALIAS_FLAG);
         mTextHead.setTextAlign(Paint.Align.LEFT);
         mTextHead.setTypeface(contentTf);
         mTextHead.setTextSize(16);
         mTextHead.setColor(Color.BLUE);
         mTextHead.getFontMetrics(mMetricsHead);

         mTextContent = new TextPaint(Paint.ANTI_ALIAS_FLAG);
         mTextContent.setTextAlign(Paint.Align.LEFT);
         mTextContent.setTypeface(lightTf);
         mTextContent.setTextSize(14);
         mTextContent.setColor(Color.BLACK);
         mTextContent.getFontMetrics(mMetricsContent);

         mTextPageHeadFirst = new TextPaint(Paint.ANTI_ALIAS_FLAG);
         mTextPageHeadFirst.setTextAlign(Paint.Align.LEFT);
         mTextPageHeadFirst.setTypeface(lightCondTf);
         mTextPageHeadFirst.setTextSize(10);
         mTextPageHeadFirst.setColor(Color.BLACK);
         mTextPageHeadFirst.getFontMetrics(mMetricsPageFirst);

         mTextPageHeadSecond = new TextPaint(Paint.ANTI_ALIAS_FLAG);
         mTextPageHeadSecond.setTextAlign(Paint.Align.LEFT);
         mTextPageHeadSecond.setTypeface(headlineTf);
         mTextPageHeadSecond.setTextSize(18);
         mTextPageHeadSecond.setColor(Color.BLACK);
         mTextPageHeadSecond.getFontMetrics(mMetricsPageSecond);

         mTextFooter = new TextPaint(Paint.ANTI_ALIAS_FLAG);
         mTextFooter.setTextAlign(Paint.Align.LEFT);
         mTextFooter.setTypeface(lightCondTf);
         mTextFooter.setTextSize(10);
         mTextFooter.setColor(Color.BLACK);
         mTextFooter.getFontMetrics(mMetricsFooter);

         mSimpleLine = new Paint(Paint.ANTI_ALIAS_FLAG);
         mSimpleLine.setColor(Color.BLACK);

         mSubformBk = new Paint(Paint.ANTI_ALIAS_FLAG);
         mSubformBk.setColor(0xFFFFFF00);
         mSubformBk.setStyle(Paint.Style.FILL);

         mLineHeightHead = mMetricsHead.bottom - mMetricsHead.top;
         mLineHeightContent = mMetricsContent.bottom - mMetricsContent.top;

         int height = surface.getHeight();
         mWidth = surface.getWidth() - PAGE_X_PADDING - PAGE_X_PADDING;
         float mFooterPosition = height - PAGE_FOOTER_HEIGHT;

         // Content starts 10 pt below the 50 pt head.
         mYOffset = PAGE_HEAD_HEIGHT + PAGE_HEAD_PADDING;
         // This is the usable picture height, 785 - 10 - 10 - 50 = 715 pt.
         mHeight = mFooterPosition - PAGE_HEAD_PADDING - PAGE_HEAD_PADDING - PAGE_HEAD_HEIGHT;

         mMaxYOffset = mFooterPosition;
         }
      }

   /**
    * <p><b>Title:</b> BackData</p>
    * <p>A field to draw, whether it starts a page and whether a picture follows it.</p>
    */
   private static final class BackData
      {
      private final CustomDialogEntry        field;
      /**
       * This is a mutable holder inside an otherwise fixed record, so the draw loop can change
       * page-start state per attempt without rebuilding the entry.
       */
      private final AtomicBoolean            pageStart;
      private final boolean                  hasNextPic;

      private BackData(CustomDialogEntry field, boolean hasNextPic)
         {
         this(field, new AtomicBoolean(false), hasNextPic);
         }

      private BackData(CustomDialogEntry field, AtomicBoolean pageStart, boolean hasNextPic)
         {
         this.field = field;
         this.pageStart = pageStart;
         this.hasNextPic = hasNextPic;
         }

      @Override
      public final boolean equals(Object o)
         {
         return recordEquals(o);
         }

      @Override
      public final int hashCode()
         {
         return Objects.hash(field, pageStart, hasNextPic);
         }

      @Override
      public final String toString()
         {
         return "BackData[field=" + field + ", pageStart=" + pageStart + ", hasNextPic=" + hasNextPic + "]";
         }

      public CustomDialogEntry field()
         {
         return field;
         }

      public AtomicBoolean pageStart()
         {
         return pageStart;
         }

      public boolean hasNextPic()
         {
         return hasNextPic;
         }

      private boolean recordEquals(Object object)
         {
         return object instanceof BackData && hasNextPic == ((BackData) object).hasNextPic && Objects.equals(field, ((BackData) object).field) && Objects.equals(pageStart, ((BackData) object).pageStart);
         }

      private Object[] recordFields()
         {
         return new Object[]{ field, pageStart, hasNextPic };
         }
      }

   /**
    * <p><b>Title:</b> PrintData</p>
    * <p>The logo and the fields to draw.</p>
    */
   private static final class PrintData
      {
      private final Bitmap               logo;
      private final List<BackData>       fields;

      private PrintData(Bitmap logo)
         {
         this(logo, new ArrayList<>());
         }

      private PrintData(Bitmap logo, List<BackData> fields)
         {
         this.logo = logo;
         this.fields = fields;
         }

      @Override
      public final boolean equals(Object o)
         {
         return recordEquals(o);
         }

      @Override
      public final int hashCode()
         {
         return Objects.hash(logo, fields);
         }

      @Override
      public final String toString()
         {
         return "PrintData[logo=" + logo + ", fields=" + fields + "]";
         }

      public Bitmap logo()
         {
         return logo;
         }

      public List<BackData> fields()
         {
         return fields;
         }

      private boolean recordEquals(Object object)
         {
         return object instanceof PrintData && Objects.equals(logo, ((PrintData) object).logo) && Objects.equals(fields, ((PrintData) object).fields);
         }

      private Object[] recordFields()
         {
         return new Object[]{ logo, fields };
         }
      }

   /**
    * <p><b>Title:</b> IdValues</p>
    * <p>The dialog ID, form ID and last update of a form to print.</p>
    */
   private static class IdValues
      {
      private final long                  mDialogId;
      private final long                  mPnfId;
      private long                        mLastUpdate       = 0;

      private IdValues(long dialogId, long pnfId)
         {
         mDialogId = dialogId;
         mPnfId = pnfId;
         }
      }

   /**
    * <p><b>Title:</b> PdfSetting</p>
    * <p>The settings chosen in the setup dialog.</p>
    */
   public static class PdfSetting
      {
      private final boolean           mCurrPdfOverwrite;
      private final boolean           mCurrPdfPrintEmpty;
      private final boolean           mChildrenTogetherWithParent;
      private final String            mCurrOutName;
      private final PictureQuality    mCurrPdfBmpDraft;

      private PdfSetting(Dialog dialog, int current)
         {
         mCurrPdfOverwrite = ((CheckBox)dialog.findViewById(R.id.overwrite)).isChecked();
         mCurrPdfPrintEmpty = ((CheckBox)dialog.findViewById(R.id.printEmpty)).isChecked();
         mChildrenTogetherWithParent = ((CheckBox)dialog.findViewById(R.id.childrenTogether)).isChecked();
         mCurrOutName = ((EditText)dialog.findViewById(R.id.outputPdfName)).getText().toString();
         // The spinner position is used directly as the enum ordinal, so the spinner entries must
         // keep the order of PictureQuality.
         mCurrPdfBmpDraft = PictureQuality.values()[current];
         }

      public boolean overwrite()
         {
         return mCurrPdfOverwrite;
         }

      public PictureQuality bmpDraft()
         {
         return mCurrPdfBmpDraft;
         }

      public boolean printEmpty()
         {
         return mCurrPdfPrintEmpty;
         }

      public String filename()
         {
         return mCurrOutName;
         }

      public boolean childrenTogether()
         {
         return mChildrenTogetherWithParent;
         }
      }

   /**
    *
    * @param context            the fragment to open the dialog
    * @param callback           the callback if the dialog is finished
    * @param inputPdfFileName   the name to print out
    * @param <T>                the fragment to use
    */
   public static <T extends Fragment> void showSetup(T context, BiConsumer<T, PdfSetting> callback, String inputPdfFileName)
      {
      // This is shared by the create, save and result steps, because only the spinner listener
      // knows the current choice.
      AtomicInteger qualitySelected = new AtomicInteger(0);

      BaseDialogInline.advance(context, 1, new BaseDialog.Builder(context, R.layout.print_to_pdf_settings_dlg).setTitle(R.string.document_print_to_pdf).setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel), (dialog, fields) ->
         {
         if (fields.step() == BaseDialogInline.Step.CREATE_DIALOG)
            {
            final boolean currPdfOverwrite;
            final PictureQuality currPdfBmpDraft;
            final boolean currPdfPrintEmpty;
            final boolean currChildrenTogether;
            final String currOutName;

            // .. restore from state if exists
            Bundle state = fields.state();
            if (state != null)
               {
               // Restored settings fall back to ORIGINAL quality, while a fresh dialog starts with
               // FOR_PRINT.
               currPdfOverwrite = state.getBoolean(KEY_PDF_SETTING_OVERWRITE, true);
               currPdfBmpDraft = PictureQuality.values()[state.getInt(KEY_PDF_SETTING_BMP_DRAFT, PictureQuality.ORIGINAL.ordinal())];
               currPdfPrintEmpty = state.getBoolean(KEY_PDF_SETTING_PRINT_EMPTY, true);
               currChildrenTogether = state.getBoolean(KEY_PDF_SETTING_CHILDREN, true);
               currOutName = state.getString(KEY_PDF_SETTING_PDF_NAME);
               }
            else
               {
               currPdfOverwrite = true;
               currPdfBmpDraft = PictureQuality.FOR_PRINT;
               currPdfPrintEmpty = true;
               currChildrenTogether = true;
               currOutName = inputPdfFileName;
               }

            ((CheckBox)fields.dialog().findViewById(R.id.overwrite)).setChecked(currPdfOverwrite);
            ((CheckBox)fields.dialog().findViewById(R.id.printEmpty)).setChecked(currPdfPrintEmpty);
            ((CheckBox)fields.dialog().findViewById(R.id.childrenTogether)).setChecked(currChildrenTogether);
            ((EditText)fields.dialog().findViewById(R.id.outputPdfName)).setText(currOutName == null ? "" : currOutName);
            Spinner spinner = fields.dialog().findViewById(R.id.reduceBmpQuality);
            spinner.setSelection(currPdfBmpDraft.ordinal());
            qualitySelected.set(currPdfBmpDraft.ordinal());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
               {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                  {
                  // remember the select position
                  qualitySelected.set(position);
                  }

               @Override
               public void onNothingSelected(AdapterView<?> parent) { }
               });
            }
         else if (fields.step() == BaseDialogInline.Step.SAVE_INSTANCE)
            {
            // Save the data entries into the state dialog
            Bundle state = fields.state();
            if (state != null)
               {
               state.putBoolean(KEY_PDF_SETTING_OVERWRITE, ((CheckBox)fields.dialog().findViewById(R.id.overwrite)).isChecked());
               state.putInt(KEY_PDF_SETTING_BMP_DRAFT, qualitySelected.get());
               state.putBoolean(KEY_PDF_SETTING_PRINT_EMPTY, ((CheckBox)fields.dialog().findViewById(R.id.printEmpty)).isChecked());
               state.putString(KEY_PDF_SETTING_PDF_NAME, ((EditText)fields.dialog().findViewById(R.id.outputPdfName)).getText().toString());
               state.putBoolean(KEY_PDF_SETTING_CHILDREN, ((CheckBox)fields.dialog().findViewById(R.id.childrenTogether)).isChecked());
               }
            }
         }, (fragment, fields) ->
            {
            // 6 is the action of the positive button
            if (fields.action() == BaseDialog.ACTION_POSITIVE)
               callback.consume(fragment, new PdfSetting(fields.dialog(), qualitySelected.get()));
            }).showForResult(context, 1);
      }
   }
