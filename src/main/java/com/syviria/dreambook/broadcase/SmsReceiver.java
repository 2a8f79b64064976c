/*
 * Listens for incoming SMS broadcasts and turns a matching message into a four-character code for
 * the registered SmsCodeListener. All PDUs in the intent are joined into one text. The text must
 * contain one of two configured string resources. The code is then cut from the text that follows
 * the first full-width colon. setListener must be called before a matching message arrives,
 * because onReceive hands the code straight to the listener.
 */
package com.syviria.dreambook.broadcase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.syviria.dreambook.R;

public class SmsReceiver extends BroadcastReceiver {

    public interface SmsCodeListener {
        public void onCodeReceived(String code);
    }

    private SmsCodeListener listener;

    public void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            // A long SMS arrives as several PDUs, so their bodies are appended in order to rebuild
            // the full text before any matching is done.
            StringBuilder sb = new StringBuilder();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] objPdus = (Object[]) bundle.get("pdus");

                //直接获得短信息数组
                SmsMessage[] messages = new SmsMessage[objPdus.length];
                for (int i = 0; i < objPdus.length; i++) {

                    byte[] pdu = (byte[]) objPdus[i];
                    messages[i] = SmsMessage.createFromPdu(pdu);
                }
                for (SmsMessage message : messages) {
                    sb.append(message.getDisplayMessageBody());
                }

                String result = "";
                if (sb.toString().contains(context.getString(R.string.sms_text))) {
                    // Splitting on the full-width colon puts the code in element 1, the text
                    // between the first and second colons. For example, "X：123456 Y" splits to
                    // ["X", "123456 Y"], and after trimming and the four-character cut below this
                    // gives "1234".
                    String[] code = TextUtils.split(sb.toString(), "：");
                    if (code.length < 2) {
                        return;
                    }
                    result = code[1].trim();
                    // Fewer than four characters after the colon cannot hold a code, so the
                    // message is dropped without calling the listener.
                    if (result.length() < 4) {
                        return;
                    }
                } else if (sb.toString().contains(context.getString(R.string.sms_text_two))) {
                    String[] code = TextUtils.split(sb.toString(), "：");
                    if (code.length < 2) {
                        return;
                    }
                    result = code[1].trim();
                    if (result.length() < 4) {
                        return;
                    }
                } else {
                    return;
                }

                // Only the first four characters are reported, whatever follows them.
                result = result.substring(0, 4);
                listener.onCodeReceived(result);
            }
        }
    }

}
