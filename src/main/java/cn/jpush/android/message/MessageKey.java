/*
 * Identifies a push message for equality checks by a message id and a group key, and keeps a
 * reference to a message. The constructor takes the id fields from its second argument, not its
 * first, so the key and the stored message can differ. PushMessage.getKey passes the same object
 * as both arguments.
 */
package cn.jpush.android.message;

import cn.jpush.android.util.StringUtils;

public final class MessageKey {

    public String msgId;

    public String groupKey;

    final PushMessage message;

    public MessageKey(PushMessage message, PushMessage info) {
        this.message = message;
        this.msgId = info.msgId;
        this.groupKey = info.groupId;
    }

    @Override
    public final boolean equals(Object obj) {
        if(!(obj instanceof MessageKey)) {
            return false;
        } else {
            MessageKey that = (MessageKey)obj;
            return !StringUtils.isEmpty(this.msgId) && !StringUtils.isEmpty(that.msgId) && StringUtils.isEqual(this.msgId, that.msgId)?(!StringUtils.isEmpty(this.groupKey) && !StringUtils.isEmpty(that.groupKey) && StringUtils.isEqual(this.groupKey, that.groupKey)?true:StringUtils.isEmpty(this.groupKey) && StringUtils.isEmpty(that.groupKey)):false;
        }
    }

    @Override
    public final String toString() {
        return MessageKey.strings[1] + this.msgId + MessageKey.strings[0] + this.groupKey;
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        String encoded = "";
        int stage = -1;
        int index = 0;
        decoding:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // each character is XORed with a five-value rolling key
            do {
                int key;
                switch (pos % 5) {
                    case 0: key = 127; break;
                    case 1: key = 15; break;
                    case 2: key = 25; break;
                    case 3: key = 75; break;
                    default: key = 19; break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < length);
            decoded[index] = new String(chars).intern();
            if (stage == 0) {
                strings = decoded;
                break decoding;
            }
            encoded = "";
            stage++;
            index = stage + 1;
        }
    }
}
