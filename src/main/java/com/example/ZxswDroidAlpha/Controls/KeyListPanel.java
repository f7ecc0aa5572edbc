/*
 * Shows a list of saved account credentials with a refresh button and lets the user flip each
 * one's remember flag through a confirm step. The panel and its KeyAdapter share one list, which
 * setKeys refills in place. A click on a row asks the ToggleListener about the new flag value and
 * hands it a ToggleCallback. The checkbox and the item's flag change only when onConfirm runs.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.session.AccountCredentials;

import java.util.ArrayList;
import java.util.List;

public class KeyListPanel
{
    public Button refreshButton;
    public ListView keyListView;
    public View rootView;

    private ToggleListener toggleListener;
    /**
     * The adapter reads this same list object, so it must be changed in place, never replaced.
     */
    private ArrayList<AccountCredentials> keys;

    public KeyListPanel(View view)
    {
        rootView = view;
        refreshButton = (Button)view.findViewById(R.id.km_btnRefresh);
        keyListView = (ListView)view.findViewById(R.id.km_lvKey);
        keys = new ArrayList<AccountCredentials>();
        keyListView.setAdapter(new KeyAdapter(keys));
    }

    public void setRefreshListener(View.OnClickListener listener)
    {
        refreshButton.setOnClickListener(listener);
    }

    public void setToggleListener(ToggleListener listener)
    {
        toggleListener = listener;
    }

    public void setKeys(List<AccountCredentials> keys)
    {
        this.keys.clear();
        // Copies the caller's elements into the shared list, so later changes to the caller's list
        // don't show until setKeys runs again.
        this.keys.addAll(keys);
        ((BaseAdapter)keyListView.getAdapter()).notifyDataSetChanged();
    }

    public interface ToggleCallback
    {
        public void onConfirm();
        public void onCancel();
    }

    public interface ToggleListener
    {
        public void onToggle(String user, boolean remember, ToggleCallback callback);
    }

    private class KeyAdapter extends BaseAdapter
    {
        private List<AccountCredentials> items;

        public KeyAdapter(List<AccountCredentials> items)
        {
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int i) {
            return items.get(i);
        }
        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids shift whenever setKeys changes the list.
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            KeyItemView itemView;
            if (view == null)
                itemView = new KeyItemView(viewGroup.getContext());
            else
                itemView = (KeyItemView)view;
            final AccountCredentials item = (AccountCredentials)getItem(i);
            itemView.bind(item);

            // Reassigned on every call so a recycled item view acts on the item it now shows, not
            // the one it showed before.
            itemView.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View clickedView) {
                    if (toggleListener != null)
                    {
                        // E.g. remember false gives checked true: the listener is asked about
                        // true, onConfirm ticks the box and stores true, and onCancel unticks it.
                        // Both callbacks assume the clicked view is a CheckBox.
                        final boolean checked = !item.remember;
                        ToggleCallback callback = new ToggleCallback() {
                            @Override
                            public void onConfirm() {
                                ((CheckBox)clickedView).setChecked(checked);
                                item.remember = checked;
                            }
                            @Override
                            public void onCancel() {
                                ((CheckBox)clickedView).setChecked(!checked);
                            }
                        };
                        toggleListener.onToggle(item.username, !item.remember, callback);
                    }
                }
            };
            return itemView;
        }
    }
}
