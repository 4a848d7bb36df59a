/*
 * Builds and posts notifications for configuration changes, custom forms, new messages, new orders
 * and the launcher setup. Most methods build a MultiBase subclass keyed by a string resource id.
 * Its constructor looks up a notification already showing under that id and either starts a fresh
 * tag or extends the stored one, so a repeat post under the same id carries a count and a plural
 * title. Configuration notices go straight to NotificationManager with a settings icon. Form,
 * message and order notices go through showNotification, which takes the icon and target activity
 * from a module and posts nothing if that module is not found.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.notification.Notification;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;

public class EventNotifications
  {
    /**
     * Posts the message-template configuration notice with a zero pending count and no activity
     * class, extras or pending intent.
     */
    public static void textMessageTemplates() throws Throwable
      {
        Context context = YellowFleetApp.getAppContext();
        MultiMessage notification = new MultiMessage(context, R.string.notification_configuration_title, R.string.notification_configuration_title_plural, R.string.message_templates);
        NotificationManager.showNotification(notification.id(), notification.title(), notification.message(), ImageManipulation.sureGetDrawable(context, R.drawable.ic_settings), 0, null, null, null, notification.tag());
      }

    /**
     * Every configuration notice here shares the id notification_configuration_title, so they
     * merge. For example, message templates followed by logbook give one notice titled "2 " plus
     * the plural string, with the message "<templates text>, <logbook text>".
     */
    public static void logBook() throws Throwable
      {
        Context context = YellowFleetApp.getAppContext();
        MultiMessage notification = new MultiMessage(context, R.string.notification_configuration_title, R.string.notification_configuration_title_plural, R.string.notification_configuration_logbook);
        NotificationManager.showNotification(notification.id(), notification.title(), notification.message(), ImageManipulation.sureGetDrawable(context, R.drawable.ic_settings), 0, null, null, null, notification.tag());
      }

    /**
     * Merges into the shared configuration notice; each further call adds one more entry to the
     * comma-separated message.
     */
    public static void workTimeConfig() throws Throwable
      {
        Context context = YellowFleetApp.getAppContext();
        MultiMessage notification = new MultiMessage(context, R.string.notification_configuration_title, R.string.notification_configuration_title_plural, R.string.notification_configuration_worktime);
        NotificationManager.showNotification(notification.id(), notification.title(), notification.message(), ImageManipulation.sureGetDrawable(context, R.drawable.ic_settings), 0, null, null, null, notification.tag());
      }

    /**
     * Same shared id as the other configuration notices, so the fuel card entry is appended to
     * whatever is already listed.
     */
    public static void fuelConfig() throws Throwable
      {
        Context context = YellowFleetApp.getAppContext();
        MultiMessage notification = new MultiMessage(context, R.string.notification_configuration_title, R.string.notification_configuration_title_plural, R.string.notification_configuration_fuelcard);
        NotificationManager.showNotification(notification.id(), notification.title(), notification.message(), ImageManipulation.sureGetDrawable(context, R.drawable.ic_settings), 0, null, null, null, notification.tag());
      }

    /**
     * Shown under the FORMS module, so nothing appears if ModuleManager has no item for that mask.
     * Repeated deletions list their idents comma-separated under a counted plural title.
     */
    public static void deleteForm(String formIdent) throws Throwable
      {
        Context context = YellowFleetApp.getAppContext();
        // The String constructor is used, so formIdent itself becomes the message text instead of
        // a resolved string resource.
        MultiMessage notification = new MultiMessage(context, R.string.notification_customdialog_delete_configuration_title, R.string.notification_customdialog_delete_configuration_title_plural, formIdent);
        showNotification(ModuleManager.EModule.FORMS.mask(), notification.id(), notification.title(), notification.message(), 0, null, null, notification.tag());
      }

    /**
     * Uses its own title id, so new-configuration notices are counted separately from delete
     * notices even though both go to the FORMS module.
     */
    public static void customDialogConfiguration(String ident) throws Throwable
      {
        Context context = YellowFleetApp.getAppContext();
        MultiMessage notification = new MultiMessage(context, R.string.notification_customdialog_new_configuration_title, R.string.notification_customdialog_new_configuration_title_plural, ident);
        showNotification(ModuleManager.EModule.FORMS.mask(), notification.id(), notification.title(), notification.message(), 0, null, null, notification.tag());
      }

    /**
     * Also shares the configuration id, so the order status entry merges with the other
     * configuration notices.
     */
    public static void processOrderStateConfigMulitLanguage() throws Throwable
      {
        Context context = YellowFleetApp.getAppContext();
        MultiMessage notification = new MultiMessage(context, R.string.notification_configuration_title, R.string.notification_configuration_title_plural, R.string.order_status);
        NotificationManager.showNotification(notification.id(), notification.title(), notification.message(), ImageManipulation.sureGetDrawable(context, R.drawable.ic_settings), 0, null, null, null, notification.tag());
      }

    /**
     * Resolves moduleID as a module bitmask through ModuleManager. The module supplies both the
     * drawable and the activity class, which are passed before extras in NotificationManager's
     * argument order.
     */
    public static void showNotification(long moduleID, long id, String title, String subTitle, int pendingCount, Bundle extras, PendingIntent pendingNotification, Object tag)
      {
        ModuleItem moduleItem = ModuleManager.get().getModule(moduleID);
        if(moduleItem != null)
            NotificationManager.showNotification(id, title, subTitle, ImageManipulation.sureGetDrawable(YellowFleetApp.getAppContext(), moduleItem.getIcon()), pendingCount, moduleItem.getActivityClass(), extras, pendingNotification, tag);
      }

    /**
     * Either only plays a sound or posts a counted message notice with an empty subtitle. The
     * first notice uses the singular title; while it is still shown, the next gives "2 " plus the
     * plural title, and so on.
     */
    public static void textMessages() throws Throwable
      {
        Context context = YellowFleetApp.getAppContext();
        // The message screen is visible: only play the sound
        if(YellowFleetApp.getCurrentActivity().equals("MessageActivity") && DeviceUtils.getScreenState(context))
          {
            // Returning here skips MultiCount entirely, so messages that arrive while
            // MessageActivity is on screen do not raise the later count.
            NotificationManager.get().playNotificationSound();
            return;
          }
        MultiCount notification = new MultiCount(context, R.string.notification_message_title, R.string.notification_message_title_plural);
        showNotification(ModuleManager.EModule.MESSAGES.mask(), notification.id(), notification.title(), "", 0, null, null, notification.tag());
      }

    /**
     * Counts new orders the same way as messages, under the ORDER module and with an empty
     * subtitle.
     */
    public static void addCommonOrder() throws Throwable
      {
        MultiCount notification = new MultiCount(YellowFleetApp.getAppContext(), R.string.notification_order_add_title, R.string.notification_order_add_title_plural);
        showNotification(ModuleManager.EModule.ORDER.mask(), notification.id(), notification.title(), "", 0, null, null, notification.tag());
      }

    /**
     * Posts the launcher prompt only once, since the early return fires while a notice with that
     * id is still present.
     */
    public static void setLauncherStandardConfig()
      {
        if(NotificationManager.get().getNotification(R.string.activity_home_launcher_title) != null)
            return;

        Context context = YellowFleetApp.getAppContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("de.belmeza.yellowfoxlauncher");
        // Redirects the package's launch intent from its default entry point to
        // SetStandardAppActivity inside the launcher package.
        intent.setClassName("de.belmeza.yellowfoxlauncher", "de.belmeza.yellowfoxlauncher.ui.SetStandardAppActivity");
        // Uses request code -1, with flags adjusted through AppUtils.pendingIntentAdjustFlag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, -1, intent, AppUtils.pendingIntentAdjustFlag(0));
        // Calls the eight-argument overload with pending count 2 and the same pending intent in
        // both intent positions.
        NotificationManager.showNotification(R.string.activity_home_launcher_title, context.getString(R.string.activity_home_launcher_title), context.getString(R.string.activity_home_launcher_text), ImageManipulation.sureGetDrawable(context, R.drawable.ic_warning_grey600_24dp), 2, pendingIntent, pendingIntent, null);
      }

    // Merges repeated notifications with the same id: the tag accumulates, the title shows the count
    private static class MultiBase<T>
      {
        /**
         * The string resource id, used both as the notification id and as the singular title.
         */
        private final int mId;
        private final String mTitle;
        /**
         * Protected so that MultiMessage can build its message text from the accumulated tag after
         * super() returns.
         */
        protected final T mTag;

        /**
         * creater makes the first tag, adder extends the tag stored on the existing notification,
         * and numerator turns the tag into the count shown in the title. The tag is computed first
         * because the plural title depends on it.
         */
        private MultiBase(Context context, int id, int pluralId, Producer<T> creater, Supplier<T, T> adder, Supplier<T, Integer> numerator) throws Throwable
          {
            mId = id;
            Notification notification = NotificationManager.get().getNotification(id);

            mTag = notification == null ? creater.make() : adder.supply(notification.getTag());
            // With no existing notice the title is the singular string. Otherwise it is the count,
            // a space and the plural, e.g. a tag of 3 gives "3 " + plural.
            mTitle = notification == null ? context.getString(id) : numerator.supply(mTag) + " " + context.getString(pluralId);
          }

        int id()
          {
            return mId;
          }

        String title()
          {
            return mTitle;
          }

        T tag()
          {
            return mTag;
          }
      }

    /**
     * The tag is a running count: 1 on first post, then the stored count plus one, used directly
     * as the title number.
     */
    private static class MultiCount extends MultiBase<Integer>
      {
        private MultiCount(Context context, int id, int pluralId) throws Throwable
          {
            super(context, id, pluralId, () -> 1, (count) -> count + 1, (count) -> count);
          }
      }

    /**
     * The tag is the list of message texts collected so far; its size gives the title count.
     */
    private static class MultiMessage extends MultiBase<ArrayList<String>>
      {
        /**
         * The list's entries joined by ", ", e.g. [a, b] becomes "a, b".
         */
        private final String mMessage;

        /**
         * Resource-based message; the msg argument is null, so resId is resolved.
         */
        private MultiMessage(Context context, int id, int pluralId, int resId) throws Throwable
          {
            this(context, id, pluralId, resId, null);
          }

        /**
         * Literal message; resId is 0 and is not read as long as msg is non-null.
         */
        private MultiMessage(Context context, int id, int pluralId, String msg) throws Throwable
          {
            this(context, id, pluralId, 0, msg);
          }

        private MultiMessage(Context context, int id, int pluralId, int resId, String msg) throws Throwable
          {
            // Both the first tag and each addition pick the literal msg when present and otherwise
            // the resolved resId, so every entry follows the same rule.
            super(context, id, pluralId, () -> new ArrayList<>(Collections.singletonList(msg == null ? context.getString(resId) : msg)),
                    (list) -> { list.add(msg == null ? context.getString(resId) : msg); return list; }, ArrayList::size);

            // List text without the surrounding brackets
            mMessage = mTag.toString().substring(1, mTag.toString().length() - 1);
          }

        private String message()
          {
            return mMessage;
          }
      }
  }
