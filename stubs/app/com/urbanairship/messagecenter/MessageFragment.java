/*
 * Stand-in for the Airship SDK's message view, which no registry here serves: it shows the message's
 * body page and marks the message read.
 */
package com.urbanairship.messagecenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class MessageFragment extends Fragment {
    private static final String MESSAGE_ID = "message_id";

    public static MessageFragment newInstance(String messageId) {
        MessageFragment fragment = new MessageFragment();
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE_ID, messageId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        Message message = Inbox.getMessage(getArguments().getString(MESSAGE_ID));
        if (message != null) {
            webView.loadUrl(message.getMessageBodyUrl());
            Inbox.update(message.getMessageId(), false);
        }
        return webView;
    }
}
