/*
 * Receives incoming SMS broadcasts, pulls a numeric code out of the first message part and
 * rebroadcasts it locally under ACTION_CODE_RECEIVED, with the code in EXTRA_CODE.
 */
package ru.ralrorel.multitoplivo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

/*
    приём смс-сообщений и извлечение кода из текста
 */

public class MessageReceiver extends BroadcastReceiver
{
    public static final String ACTION_CODE_RECEIVED = "action_code_received";
    public static final String EXTRA_CODE = "extra_code";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        SmsMessage[] msgs;
        // Before KitKat the messages are rebuilt from the raw pdus extra; any PDU that fails to
        // parse is logged and aborts the whole receive.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Object messages[] = (Object[]) intent.getSerializableExtra("pdus");
            msgs = new SmsMessage[messages != null ? messages.length : 0];
            for (int i = 0; i < msgs.length; i++){
                try {
                    byte[] pdu = (byte[]) messages[i];
                    msgs[i] = SmsMessage.createFromPdu(pdu);
                } catch (Exception e) {
                    FuelAnalytics.logException(e);
                    return;
                }
            }
        }
        else {
            try {
                // From KitKat on, the platform helper parses the intent, and a
                // NullPointerException from it ends the receive quietly.
                msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            }
            catch (NullPointerException ex) {
                return;
            }
        }

        if(msgs.length == 0) {
            // no sms passed
            return;
        }

        // Only the first message part is searched, so the code must appear in it.
        String msgBody = msgs[0].getMessageBody();

        if(msgBody == null) {
            FuelAnalytics.logException(new NullPointerException("onReceive msgBody == null"));
            return;
        }

        // Matches digits between a colon followed by a space and a period. In the text Your code:
        // 4821. the second group yields 4821, and only the first match is used.
        String expr = "(: )(\\d+)([.])";
        Pattern pattern = Pattern.compile(expr);
        Matcher regexMatcher = pattern.matcher(msgBody);
        if (regexMatcher.find() && regexMatcher.groupCount() == 3) {
            String code = regexMatcher.group(2);
            Intent i = new Intent(ACTION_CODE_RECEIVED);
            i.putExtra(EXTRA_CODE, code);

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

}
