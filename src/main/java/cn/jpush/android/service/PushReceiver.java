/*
 * Routes the push SDK's broadcasts by action: after a readiness gate, each branch compares the
 * action with an entry of a string table decoded once when the class loads. Branches cover context
 * refresh with a reconnect, package-data reports with message-status codes, opening an in-app
 * message's file, dispatching notification entities, showing styled toasts or forwarding extras to
 * app receivers, and tracking network state. Connection state goes to ConnectionState and counters
 * to PushStats, and ServiceInterface is told of each change. The static pendingMessage is resent
 * on each connected network event.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.PushConstants;
import cn.jpush.android.api.ApiMessageHelper;
import cn.jpush.android.message.InAppMessage;
import cn.jpush.android.message.MessageDispatcher;
import cn.jpush.android.message.MessageParser;
import cn.jpush.android.message.NotificationEntity;
import cn.jpush.android.message.PushMessage;
import cn.jpush.android.util.AppContextHelper;
import cn.jpush.android.util.AppUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PathResolver;
import cn.jpush.android.util.PushStats;
import cn.jpush.android.util.StringUtils;

import java.io.File;

public class PushReceiver
  extends BroadcastReceiver
{
  /**
   * Resent through ApiMessageHelper whenever a connected network state arrives; this receiver does
   * not clear it.
   */
  public static PushMessage pendingMessage = null;
  /**
   * Decoded action, extra-key and text values, read by position, so each index used below must
   * match its place in the table.
   */
  private static final String[] STRINGS;

  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", ""
    };
    String[] decoded = new String[encoded.length];
    // Decodes in order so decoded[i] always corresponds to encoded[i].
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    STRINGS = decoded;
  }

  // XOR-decodes an embedded string with a repeating five-value key
  private static String decode(String value)
  {
    char[] chars = value.toCharArray();
    int index = 0;
    do
    {
      chars[index] = (char)(chars[index] ^ keyAt(index));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }

  /**
   * Repeats every five positions: index 7 gives 7 % 5 = 2, so key 79.
   */
  private static int keyAt(int index)
  {
    switch (index % 5)
    {
    case 0:
      return 75;
    case 1:
      return 74;
    case 2:
      return 79;
    case 3:
      return 73;
    default:
      return 100;
    }
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    new StringBuilder(STRINGS[26]).append(action).toString();
    Logger.debug();
    // The readiness check runs before the null-action check, so nothing is handled until the
    // application context is ready.
    if (!PushConstants.isReady(context.getApplicationContext())) {
      return;
    }
    if (action == null) {
      return;
    }
    if (action.equals(STRINGS[1]))
    {
      // Refreshes the shared context and paths first, so a reconnect scheduled next sees current
      // values.
      AppContextHelper.init(context);
      PathResolver.update(context);
      if (PushService.isRunning())
      {
        // The reconnect is only scheduled, with a delay value of 500, when the service is already
        // running; otherwise the event is just logged.
        ServiceInterface.scheduleReconnect(context, 500);
        return;
      }
      Logger.info();
      return;
    }
    if (action.equals(STRINGS[9]))
    {
      // Strips the STRINGS[7] prefix from the data string to get the key for lookup and reporting.
      String packageData = intent.getDataString().replace(STRINGS[7], "");
      String storedEntry = MessageParser.lookup(context, packageData);
      // The report is sent before the stored entry is checked, so it goes out even when no entry
      // exists.
      ServiceInterface.sendReport(context, UriParser.toReport(packageData));
      try
      {
        if (!TextUtils.isEmpty(storedEntry))
        {
          // Fields by position are message id, expected value and target; a missing field defaults
          // to an empty string.
          String[] parts = storedEntry.split("");
          if (parts.length <= 0) {
            return;
          }
          String msgId = parts[0];
          ServiceInterface.reportStatus(msgId, 1002, context);
          String expected = "";
          if (parts.length >= 2) {
            expected = parts[1];
          }
          String target;
          if (parts.length >= 3) {
            target = parts[2];
          } else {
            target = "";
          }
          Logger.error();
          // A mismatch is reported with status 1100 unless the expected value equals STRINGS[31],
          // which skips verification.
          if ((!expected.equals(STRINGS[31])) && (!AppUtils.verify(context, packageData, expected)))
          {
            Logger.debug();
            ServiceInterface.reportStatus(msgId, 1100, context);
          }
          // Falls back to the message id when no target was stored.
          ApiMessageHelper.onAppReady(context, StringUtils.isEmpty(target) ? msgId : target);
          return;
        }
      }
      catch (Exception e)
      {
        e.getMessage();
        Logger.error();
        return;
      }
    }
    else if (action.equals(STRINGS[36]))
    {
      ServiceInterface.sendReport(context, UriParser.toSecondaryReport(intent.getDataString().replace(STRINGS[7], "")));
      return;
    }
    else if (action.equals(STRINGS[23]))
    {
      // Reconnects only when the service has both been started and is running.
      if ((PushService.started) && (PushService.isRunning()))
      {
        ServiceInterface.reconnect(context);
        return;
      }
    }
    else if (action.equals(STRINGS[39]))
    {
      PushMessage message = (PushMessage)intent.getSerializableExtra(STRINGS[38]);
      if (message != null)
      {
        // Only notification messages proceed; the cast below treats such messages as InAppMessage.
        if (!message.isNotification()) {
          return;
        }
        ServiceInterface.reportStatus(message.msgId, 1015, context);
        InAppMessage inAppMessage = (InAppMessage)message;
        Intent viewIntent = new Intent();
        // Required because a receiver's context is not an Activity, and starting an activity from
        // it needs a new task.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.setAction(STRINGS[8]);
        // The file path comes from the message's extra field.
        viewIntent.setDataAndType(Uri.fromFile(new File(inAppMessage.extra)), STRINGS[40]);
        context.startActivity(viewIntent);
      }
      return;
    }
    else if (action.startsWith(STRINGS[25]))
    {
      // Stops early when push is stopped or the app is not allowed, before any extras are read.
      if (ServiceInterface.isPushStopped(context))
      {
        Logger.info();
        return;
      }
      if (!AppUtils.isAllowed(context))
      {
        Logger.info();
        return;
      }
      String content = intent.getStringExtra(STRINGS[37]);
      if (StringUtils.isEmpty(content)) {
        return;
      }
      String extraValue = intent.getStringExtra(STRINGS[41]);
      NotificationEntity notificationEntity = MessageDispatcher.create(context, content, intent.getStringExtra(STRINGS[6]), extraValue);
      if (notificationEntity == null)
      {
        Logger.warn();
        return;
      }
      // A disabled entity is not dispatched, yet the broadcast below is still aborted.
      if (notificationEntity.enabled)
      {
        notificationEntity.required = true;
        MessageDispatcher.dispatch(context, notificationEntity);
      }
      // Stops lower-priority receivers of an ordered broadcast from also handling this
      // notification.
      abortBroadcast();
      return;
    }
    else if (action.startsWith(STRINGS[12]))
    {
      if (intent.getBooleanExtra(STRINGS[3], false))
      {
        String text = intent.getStringExtra(STRINGS[24]);
        // A missing type extra yields -1, which selects the plain toast.
        int type = intent.getIntExtra(STRINGS[16], -1);
        if (type == -1)
        {
          String displayText = intent.getStringExtra(STRINGS[29]);
          Toast plainToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
          View plainToastView = plainToast.getView();
          // The instanceof checks also skip restyling when the toast has no view, and the toast is
          // shown either way.
          if ((plainToastView instanceof LinearLayout))
          {
            View firstChild = ((LinearLayout)plainToastView).getChildAt(0);
            if ((firstChild instanceof TextView))
            {
              TextView textView = (TextView)firstChild;
              if (!StringUtils.isEmpty(displayText)) {
                textView.setText(displayText);
              }
              textView.setTextSize(13.0F);
            }
          }
          plainToast.show();
          return;
        }
        if (StringUtils.isEmpty(text)) {
          return;
        }
        String prefix = STRINGS[28];
        String middle = STRINGS[22];
        String separator = STRINGS[30];
        String suffix = STRINGS[2];
        // Types other than 1 and 2 keep the default segment values.
        switch (type)
        {
        case 1:
          middle = STRINGS[20];
          separator = STRINGS[30];
          suffix = STRINGS[10];
          break;
        case 2:
          middle = STRINGS[27];
          separator = STRINGS[30];
          suffix = STRINGS[13];
          break;
        default:
          break;
        }
        SpannableStringBuilder styledText = new SpannableStringBuilder(prefix + text + middle + separator + suffix + STRINGS[5]);
        // Colours the text, the middle segment without its first two characters, and the suffix;
        // e.g. prefix 3, text 4, middle 6, separator 1, suffix 5 gives spans [3,7), [9,13) and
        // [14,19).
        int textStart = prefix.length();
        int textEnd = textStart + text.length();
        styledText.setSpan(new ForegroundColorSpan(-13527041), textStart, textEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int middleStart = textEnd + 2;
        int middleEnd = middleStart + middle.length() - 2;
        styledText.setSpan(new ForegroundColorSpan(-13527041), middleStart, middleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int suffixStart = middleEnd + separator.length();
        int suffixEnd = suffixStart + suffix.length();
        styledText.setSpan(new ForegroundColorSpan(-13527041), suffixStart, suffixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Toast styledToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        View styledToastView = styledToast.getView();
        if ((styledToastView instanceof LinearLayout))
        {
          View firstChild = ((LinearLayout)styledToastView).getChildAt(0);
          if ((firstChild instanceof TextView))
          {
            TextView textView = (TextView)firstChild;
            if (styledText != null) {
              textView.setText(styledText);
            }
            textView.setTextSize(13.0F);
          }
        }
        styledToast.show();
        return;
      }
      // The not-toast path reports status 1000 when a message id is present, then forwards all
      // extras.
      String msgId = intent.getStringExtra(STRINGS[11]);
      if (!StringUtils.isEmpty(msgId)) {
        ServiceInterface.reportStatus(msgId, 1000, context);
      }
      if (AppUtils.hasReceiver(context, STRINGS[4], true))
      {
        Intent forwardIntent = new Intent(STRINGS[4]);
        forwardIntent.putExtras(intent.getExtras());
        String category = intent.getStringExtra(STRINGS[33]);
        // Without a category extra the app's own package name is used.
        if (StringUtils.isEmpty(category)) {
          category = context.getPackageName();
        }
        forwardIntent.addCategory(category);
        new StringBuilder(STRINGS[34]).append(category).toString();
        Logger.info();
        // The permission is the category plus STRINGS[19], so only receivers holding it get the
        // forwarded extras.
        context.sendBroadcast(forwardIntent, category + STRINGS[19]);
        return;
      }
      // With no matching receiver the event is logged and AppUtils handles the missing receiver.
      Logger.write(STRINGS[15], STRINGS[21]);
      AppUtils.handleMissingReceiver(context);
      return;
    }
    else if (action.equalsIgnoreCase(STRINGS[32]))
    {
      // The network branch requires a NetworkInfo extra; without it the event is ignored.
      NetworkInfo networkInfo = (NetworkInfo)intent.getParcelableExtra(STRINGS[14]);
      if (networkInfo == null) {
        return;
      }
      new StringBuilder(STRINGS[35]).append(networkInfo.toString()).toString();
      Logger.verbose();
      // When this boolean extra is true it is treated as a disconnect regardless of the
      // NetworkInfo state.
      if (intent.getBooleanExtra(STRINGS[0], false))
      {
        PushStats.disconnectCount = 1 + PushStats.disconnectCount;
        Logger.verbose();
        ConnectionState.connected = false;
        ServiceInterface.onDisconnected(context);
        return;
      }
      if (NetworkInfo.State.CONNECTED == networkInfo.getState())
      {
        ServiceInterface.onConnected(context);
        Logger.verbose();
        ConnectionState.connected = true;
        // Pending downloads resume as soon as connectivity returns.
        if (DownloadService.hasPending()) {
          DownloadService.startDownloads(context);
        }
        if (PushService.reconnectEnabled)
        {
          // Each connected event with reconnect enabled bumps the counter and schedules a
          // reconnect with a delay value of 3000.
          PushStats.reconnectCount = 1 + PushStats.reconnectCount;
          ServiceInterface.scheduleReconnect(context, 3000);
        }
        if (pendingMessage != null) {
          ApiMessageHelper.sendPending(context, pendingMessage);
        }
      }
      else
      {
        // States other than connected and disconnected change no flags or counters and are only
        // logged.
        if (NetworkInfo.State.DISCONNECTED == networkInfo.getState())
        {
          Logger.verbose();
          ConnectionState.connected = false;
          PushStats.disconnectCount = 1 + PushStats.disconnectCount;
          ServiceInterface.onDisconnected(context);
          return;
        }
        new StringBuilder(STRINGS[17]).append(networkInfo.getState()).append(STRINGS[18]).toString();
        Logger.verbose();
      }
    }
  }
}
