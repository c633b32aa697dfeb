/*
 * Shows each vehicle as a row built from a list of "name!imei!sim" strings and gives every row a
 * popup menu. getView splits each entry on "!" into three text fields and wires the row's menu
 * button to show_menu_popup, which either opens an info dialog or starts the SMS screen. view_info
 * looks the vehicle up in the per-user local database by the IMEI shown on the row, and show_info
 * fills a dialog from that cursor row. The owning activity swaps the shown entries through reFill.
 */
package com.dalteria.securetrackweb;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/**
 * Each entry in list must have at least three "!"-separated parts, because getView reads indexes
 * 0, 1 and 2 after splitting.
 */
class VehiclesAdapter extends BaseAdapter {
    Context context;
    List<String> list;
    LayoutInflater inflater;

    /**
     * The VehiclesList activity is kept as the context for popups, dialogs, toasts and
     * startActivity.
     */
    VehiclesAdapter(VehiclesList context, List<String> list){
        this.context = context;
        this.list = list;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Stores the given list reference as it is and tells the ListView to redraw every row from it.
     */
    void reFill(List<String> list){
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the entry; row data is read from the row's TextViews or from
        // list.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
       // A recycled row is reused as it is, and every field is rewritten below, so no text is
       // carried over from its previous position.
       if (view==null) view = inflater.inflate(R.layout.grid_item2,viewGroup,false);
       Holder holder = new Holder();
       holder.tvName = view.findViewById(R.id.textView17);
        holder.tvImei = view.findViewById(R.id.textView20);
        holder.tvSimNo = view.findViewById(R.id.textView21);
        // For example, "Truck 1!356938035643809!9876543210 - Op" gives the name, the IMEI and
        // "9876543210 - Op" as the SIM text.
        String [] fields = list.get(i).split("!");
        holder.tvName.setText(fields[0]);
        holder.tvImei.setText(fields[1]);
        holder.tvSimNo.setText(fields[2]);

        holder.imgMenu = view.findViewById(R.id.imageView7);
        // The whole row is captured so the menu handlers read this row's text views, not the menu
        // button that was tapped.
        final View listItem = view;
        holder.imgMenu.setOnClickListener(v -> show_menu_popup(v, listItem));
        return view;
    }

    /**
     * Builds the row's menu from the edit_menu resource; the click listener is attached after
     * show() and still handles every later selection.
     */
    private  void show_menu_popup(View view,final View listItem){
        PopupMenu menu = new PopupMenu(context,view);
          menu.getMenuInflater().inflate(R.menu.edit_menu,menu.getMenu());
          menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.viewInfo) {
                    view_info(listItem);
                } else if (itemId == R.id.smsTerminal) {
                    TextView tvName = listItem.findViewById(R.id.textView17);
                    TextView tvImei = listItem.findViewById(R.id.textView20);
                    TextView tvSimNo = listItem.findViewById(R.id.textView21);
                    // The SIM cell holds "number - operator", so the part before " - " is the bare
                    // number; "N/A", which VehiclesList writes for an empty SIM, fails the
                    // 10-character check and shows the toast instead.
                    String simNum = tvSimNo.getText().toString().split(" - ")[0];
                    if (simNum.length()==10&&!simNum.equals("TBE")){
                        Intent intent = new Intent(context,SMSWindow.class);
                        // The SMS screen receives the same "!"-joined name, IMEI and number layout
                        // that the rows use.
                        intent.putExtra("data",tvName.getText().toString()+"!"+tvImei.getText().toString()+"!"+simNum);
                        context.startActivity(intent);
                    }else {
                        show_toast(context,"Please insert SIM Number and try again");
                    }
                }
                // Every menu item is reported as consumed, including ones that match neither
                // branch.
                return true;
        }

        });
    }

    /**
     * Opens a fresh helper for the signed-in user on each call and closes both the cursor and the
     * helper before returning.
     */
    private void view_info(View view){
       TextView tvImei = view.findViewById(R.id.textView20);
       String imei = tvImei.getText().toString();
       // Reads the same "account" preferences key as VehiclesList, so the lookup hits the same
       // per-user database.
       String username = context.getSharedPreferences("account",Context.MODE_PRIVATE).getString("username","");
        LocalDBHelper  dbHelper = new LocalDBHelper(context,username);
       SQLiteDatabase database = dbHelper.getReadableDatabase();
        // The IMEI is bound as a parameter, and only the first matching row is passed to
        // show_info.
        String query = "SELECT rowid _id, * FROM vehicles WHERE vImei=?";
      Cursor cursor = database.rawQuery(query,new String[]{imei});
        if (cursor.getCount()>0){
            cursor.moveToFirst();
           show_info(context,cursor);
        }else {
            show_toast(context,"No info found");
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * Expects a cursor already positioned on a row; the caller closes it after this returns. The
     * dialog is shown first and its text set afterwards in the same inflated view, so the values
     * still appear in it.
     */
    private void show_info(Context context, Cursor cursor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = inflater.inflate(R.layout.veh_info,null);
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

        //get all info's
        String vName = cursor.getString(cursor.getColumnIndex("vName")); //vehicleName
        String hw = cursor.getString(cursor.getColumnIndex("vHw"));
        // Empty columns become "-" so the dialog shows a visible placeholder instead of a blank.
        hw = hw.equals("")?"-":hw;
        String sw = cursor.getString(cursor.getColumnIndex("vSw"));
        sw = sw.equals("")?"-":sw;
        String imei = cursor.getString(cursor.getColumnIndex("vImei"));
        String simNum = cursor.getString(cursor.getColumnIndex("vSimNum"));
        simNum = simNum.equals("")?"-":simNum;
        String opr = cursor.getString(cursor.getColumnIndex("vOperator"));
        opr = opr.equals("")?"-":opr;

        //set all info to views
        TextView textView23= view.findViewById(R.id.textView23); //vehicle name
        textView23.setText(vName);

        TextView textView33 = view.findViewById(R.id.textView33); //hw version
        textView33.setText(hw);

        TextView textView34 = view.findViewById(R.id.textView34); //sw version
        textView34.setText(sw);

        TextView textView35 = view.findViewById(R.id.textView35); //deviceimei
        textView35.setText(imei);

        TextView textView36 = view.findViewById(R.id.textView36); //simnumber
        // For example, an empty operator gives "9876543210 (-)".
        textView36.setText(simNum+" ("+opr+")");
    }

    private void show_toast(Context context, String message) {
        Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
    }


    /**
     * Holds the row's views for one getView call.
     */
    private class Holder{
        TextView tvName;
        TextView tvImei;
        TextView tvSimNo;
        ImageButton imgMenu;
    }
}
