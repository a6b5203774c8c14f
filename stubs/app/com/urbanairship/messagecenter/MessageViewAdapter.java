/*
 * Stand-in for the Airship SDK's message list adapter, which no registry here serves: it inflates
 * the given row layout and lets subclasses bind each message to it.
 */
package com.urbanairship.messagecenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows whatever list set() hands it and reuses recycled rows. Item ids are positions, so they
 * shift when a message is removed.
 */
public abstract class MessageViewAdapter extends BaseAdapter {
    private final Context context;
    private final int layout;
    private List<Message> messages = new ArrayList<>();

    public MessageViewAdapter(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    void set(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        bindView(view, messages.get(position), position);
        return view;
    }

    protected abstract void bindView(View view, Message message, int position);
}
