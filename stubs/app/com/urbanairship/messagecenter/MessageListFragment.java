/*
 * Stand-in for the Airship SDK's message list, which no registry here serves: it lists the inbox in
 * a ListView with an empty view, and refreshes when the inbox changes.
 */
package com.urbanairship.messagecenter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Builds its views in code, not from a layout. It fills the list at once from the inbox and
 * subscribes that same refresh runnable, dropping it in onDestroyView. Subclasses supply the
 * adapter.
 */
public abstract class MessageListFragment extends Fragment {
    private AbsListView listView;
    private MessageViewAdapter adapter;
    private final Runnable refresh = () -> adapter.set(Inbox.getMessages());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        TextView emptyView = new TextView(context);
        emptyView.setText("No messages");
        listView = new ListView(context);
        root.addView(listView);
        root.addView(emptyView);
        listView.setEmptyView(emptyView);
        adapter = createMessageViewAdapter(context);
        listView.setAdapter(adapter);
        refresh.run();
        Inbox.addListener(refresh);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Inbox.removeListener(refresh);
    }

    protected abstract MessageViewAdapter createMessageViewAdapter(Context context);

    public AbsListView getAbsListView() {
        return listView;
    }

    public MessageViewAdapter getAdapter() {
        return adapter;
    }

    public Message getMessage(int position) {
        return (Message) adapter.getItem(position);
    }
}
