package com.dalteria.securetrackweb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows are "sms" + "split" + "type" + "split" + "time". "Outgoing" rows are sent messages, shown on
 * the right; "Incoming" rows are the vehicle's replies, shown on the left under its SIM number and
 * name (SMSWindow's long-press reads the number as the label's first word).
 */
public class MessageAdapter extends BaseAdapter {

    private final Context context;
    private final String vehName;
    private List<String> messages;

    public MessageAdapter(Context context, List<String> messages, String vehName) {
        this.context = context;
        this.messages = messages;
        this.vehName = vehName;
    }

    public void reFill(List<String> messages) {
        this.messages = messages;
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).split("split", -1)[1].equals("Outgoing") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String[] parts = messages.get(position).split("split", -1);
        boolean sent = getItemViewType(position) == 1;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(sent ? R.layout.list_item_message_right : R.layout.list_item_message_left, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txtMsg)).setText(parts[0]);
        ((TextView) convertView.findViewById(R.id.lblMsgFrom)).setText(sent ? parts[2] : ((SMSWindow) context).strVehSim + " " + vehName + ", " + parts[2]);
        return convertView;
    }
}
