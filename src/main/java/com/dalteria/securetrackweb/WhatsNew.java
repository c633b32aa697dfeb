/*
 * Shows the release notes as a list with the newest version first. Two parallel arrays hold the
 * version names and their notes at matching indexes, both are reversed in the same way, and
 * VersionAdapter pairs them by position.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WhatsNew extends AppCompatActivity {
    ListView vList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whats_new);
        vList = (ListView) findViewById(R.id.version_list);
        // Listed oldest first; version_name[i] pairs with version_detail[i], so a new release
        // needs one entry appended to both arrays.
        String [] version_name = {"1.8.6","1.8.6.1","1.8.6.2","1.8.6.3","1.8.6.4",
                "1.8.6.5","1.8.7","1.8.7.4","1.8.7.5","1.9.0.0"};
        ArrayList<String> version_list = new ArrayList<>(Arrays.asList(version_name));

        // Each string is one version's notes, and "\n" separates several bullet lines within that
        // version.
        String [] version_detail = {"• Diesel Level Monitoring added",
                "• Added feature to auto-sync diesel sensor lookup table",
                "• Idle status logic changed\n• Idle time displayed when ignition ON",
                "• Wrong Idle status in map page fixed",
                "• Some minor changes",
                "• Live tracking issue\n" +
                "• Now you can add up to 5 users\n" +
                "• Some enhancements",
                "• UI upgrades\n" +
                        "• Small bug fixes",
                "• Up to 5 vehicles payment in single transaction",
                "• Some small enhancements",
                "• Travel Report Add \n" +
                        "• Report Download Options\n" +
                        "• Small bug fixes"
                };

        ArrayList<String>detail_list = new ArrayList<>(Arrays.asList(version_detail));

        Collections.reverse(version_list);
        Collections.reverse(detail_list);
        VersionAdapter adapter = new VersionAdapter(version_list,detail_list);
        vList.setAdapter(adapter);
    }

    /**
     * Sizes the list from versions, so details must hold at least as many entries.
     */
    private class VersionAdapter extends BaseAdapter{
        List<String> versions;
        List<String>details;
        LayoutInflater inflater;
         VersionAdapter(List<String> versions,List<String>details){
            this.versions = versions;
            this.details = details;
            inflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return versions.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call instead of reusing the recycled view, and sets both
            // texts for that position.
            View view1 = inflater.inflate(R.layout.version_item,viewGroup,false);
            TextView tvVersion = view1.findViewById(R.id.textView37);
            TextView tvdetail = view1.findViewById(R.id.textView39);

            tvVersion.setText(versions.get(i));
            tvdetail.setText(details.get(i));
            return view1;
        }
    }
}
