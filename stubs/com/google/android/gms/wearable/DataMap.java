// Stand-in for Google Play services' DataMap: typed values by key (the String and int values the
// app puts), turned into bytes and back. Bytes: count, then per entry key, type tag and value,
// written with DataOutputStream (a string as length and UTF-8 bytes, so routes of any size fit).
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {
    private static final byte STRING = 'S';
    private static final byte INT = 'I';

    private final Map<String, Object> mValues = new HashMap<>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    /** null when the key is missing or holds no string. */
    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** 0 when the key is missing or holds no int. */
    public int getInt(String key) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public Set<String> keySet() {
        return mValues.keySet();
    }

    public void putAll(DataMap dataMap) {
        mValues.putAll(dataMap.mValues);
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(mValues.size());
            for (Map.Entry<String, Object> entry : mValues.entrySet()) {
                out.writeUTF(entry.getKey());
                if (entry.getValue() instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) entry.getValue());
                } else {
                    byte[] text = ((String) entry.getValue()).getBytes(StandardCharsets.UTF_8);
                    out.writeByte(STRING);
                    out.writeInt(text.length);
                    out.write(text);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // writing to memory does not fail
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap dataMap = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                if (in.readByte() == INT) {
                    dataMap.putInt(key, in.readInt());
                } else {
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    dataMap.putString(key, new String(text, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("not a DataMap's bytes", e);
        }
        return dataMap;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
