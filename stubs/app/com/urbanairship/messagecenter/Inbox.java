/*
 * Stand-in for the Airship SDK's inbox, which no registry here serves, and for its server's sync:
 * the messages are the raw ones that server sends (message_id, title, unread, extra,
 * message_body_url), kept as a JSON array in the app's file "inbox.json". A change reaches the
 * listeners on the main thread after the call, as an inbox refreshed asynchronously does.
 */
package com.urbanairship.messagecenter;

import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import com.urbanairship.UAirship;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every read parses the whole file again. Update rewrites the file through an AtomicFile, dropping
 * the chosen message or clearing its unread flag, then runs a copy of the listener list so a
 * listener may remove itself while running. An unknown id still rewrites the file and notifies.
 */
public class Inbox {
    public static final String FILE_NAME = "inbox.json";
    private static final List<Runnable> listeners = new ArrayList<>();

    static List<Message> getMessages() {
        JSONArray raw = read();
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < raw.length(); i++) {
            messages.add(new Message(raw.optJSONObject(i)));
        }
        return messages;
    }

    static Message getMessage(String messageId) {
        for (Message message : getMessages()) {
            if (message.getMessageId().equals(messageId)) {
                return message;
            }
        }
        return null;
    }

    static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    static void update(String messageId, boolean delete) {
        JSONArray raw = read();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject message = raw.optJSONObject(i);
            if (messageId.equals(message.optString("message_id"))) {
                if (delete) {
                    continue;
                }
                try {
                    message.put("unread", false);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            kept.put(message);
        }
        AtomicFile file = file();
        try {
            FileOutputStream out = file.startWrite();
            out.write(kept.toString().getBytes("UTF-8"));
            file.finishWrite(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable listener : new ArrayList<>(listeners)) {
                listener.run();
            }
        });
    }

    private static JSONArray read() {
        try {
            return new JSONArray(new String(file().readFully(), "UTF-8"));
        } catch (FileNotFoundException e) {
            return new JSONArray();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AtomicFile file() {
        return new AtomicFile(new File(UAirship.getApplicationContext().getFilesDir(), FILE_NAME));
    }
}
