/*
 * Starts the sign-in flow and picks the first screen. An "add_device" extra opens the sign-up or
 * login form directly. Without it, saved accounts in the other_acc table are offered in a dialog,
 * and if there are none the register-or-login screen is shown. Picking a saved account stores its
 * credentials in the "account" preferences and hands over to SyncActivity. The ft transaction is
 * begun in set_login_fragment and committed either there or later by openLogin, so openLogin
 * relies on that earlier call.
 */
package com.dalteria.securetrackweb;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.ArrayList;
import java.util.List;

public class Login extends FragmentActivity {
    FragmentTransaction ft;
    GeneralHelper genHelper = new GeneralHelper(this);
    Intent intent;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.intent = getIntent();
        set_login_fragment(intent);
        if(!ViewUtils.isTablet(this)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void set_login_fragment(Intent intent){
        ft = getSupportFragmentManager().beginTransaction();
        if(intent.hasExtra("add_device")){
            // "YES" opens sign-up with add_device true; any other value opens the login form with
            // add_account true.
            if(intent.getStringExtra("add_device").equals("YES")){
                Fragment fragment = new SignUpFragment();
                setBundle(fragment, "add_device", true);
                ft.add(R.id.container, fragment);
            }else{
                Fragment fragment = new LoginFragment();
                setBundle(fragment,"add_account", true);
                ft.add(R.id.container, fragment);
            }
            ft.commit();
        }else
            checkExistingAcc();
    }

    /**
     * With saved accounts the user picks one from a dialog; with none, the register-or-login
     * screen (LogSignFragment) is shown.
     */
    private void checkExistingAcc() {
        // check whether user had other accounts
        DBHelper helper = new DBHelper(this);
        String checkQuery = "SELECT `username`, `password` FROM `other_acc`";
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(checkQuery, null);
        // Rows are read into two parallel lists, so index i in users and in passwords belong to
        // the same account.
        if(cursor.getCount() > 0){
            List<String> users = new ArrayList<>();
            List<String> passwords = new ArrayList<>();
            while(cursor.moveToNext()){
                users.add(cursor.getString(cursor.getColumnIndex("username")));
                passwords.add(cursor.getString(cursor.getColumnIndex("password")));
            }
            showUserDialog(users, passwords);
        }else
            openLogin();
        cursor.close();
        helper.close();
    }

    private void showUserDialog(List<String> users, List<String> passwords) {
        final AlertDialog dialog = genHelper.customDialog(
                "Select User",
                R.layout.layout_user_list,
                false,
                null,
                null,
                false
        );
        dialog.show();
        // With fewer than five saved accounts an extra row for adding another is appended: three
        // accounts give four rows, five give no extra row. The matching "dummy" entry keeps both
        // lists the same length so positions line up.
        if(users.size() < 5){
            users.add("Add another account");
            passwords.add("dummy");
        }
        ListView listView = dialog.findViewById(R.id.user_list);
        final UserAdapter adapter = new UserAdapter(users, passwords);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            String value = adapter.getUserAt(i);
            if(value.equals("Add another account")){
                dialog.dismiss();
                openLogin();
            }else{
                String username = adapter.getUserAt(i);
                String password = adapter.getPassAt(i);
                // The chosen credentials are written with remember set to yes before SyncActivity
                // starts. This activity then finishes, so the back key does not return to the
                // picker.
                SharedPreferences.Editor editor = getSharedPreferences("account", MODE_PRIVATE).edit();
                editor.putString("username",username);
                editor.putString("password", password);
                editor.putString("remember","yes");
                editor.apply();
                editor.clear();
                startActivity(new Intent(Login.this, SyncActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                Login.this.finish();
            }
        });
    }

    /**
     * Commits the transaction begun in set_login_fragment, so it must run before any other commit
     * of that same transaction.
     */
    private void openLogin() {
        Fragment fragment = new LogSignFragment();
        ft.add(R.id.container, fragment);
        ft.commit();
    }

    private void setBundle(Fragment fragment, String key, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        fragment.setArguments(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards each result to every fragment the manager currently holds, so whichever one
        // started the request can handle it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment: fragments)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();

        // With two back stack entries the user confirms before one is popped; with none the
        // activity finishes; any other depth pops one entry straight away.
        int count = fm.getBackStackEntryCount();

        if(count == 2){
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Rounded);
            builder.setTitle("Alert")
                    .setMessage("Progress will be lost. Do you want to cancel?")
                    .setPositiveButton("Yes", (dialogInterface, i) -> fm.popBackStack())
                    .setNegativeButton("No", null);
            builder.show();
        }
        else if(count == 0) {
            finish();
        }
        else{
            fm.popBackStack();
        }
    }

    /**
     * Lists the saved accounts plus the optional add row, backed by the two lists from
     * showUserDialog; getUserAt and getPassAt read them at the same position.
     */
    private class UserAdapter extends BaseAdapter {
        List<String> users, pass;
        LayoutInflater inflater;
        private DarkColorGenerator mColorGenerator = DarkColorGenerator.MATERIAL;

        public UserAdapter(List<String> list, List<String> passwords) {
            this.users = list;
            this.pass = passwords;
            this.inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        public String getUserAt(int i){
            return users.get(i);
        }

        public String getPassAt(int i){
            return pass.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call rather than reusing convertView.
            convertView = inflater.inflate(R.layout.layout_user_item, parent, false);
            TextView textView = convertView.findViewById(R.id.textView86);
            ImageView imageView = convertView.findViewById(R.id.imageView10);
            String name = users.get(position);
            textView.setText(name);
            if(!name.equals("Add another account")){
                StringBuilder stringBuilder = new StringBuilder();
                // Only the first letter of the first word is appended, so "ab cd" gives the avatar
                // letter "a"; the circle colour comes from the row position.
                int i = 0;
                for (String s: name.split(" ")){
                    if(i == 0)
                        stringBuilder.append(s.charAt(0));
                    i++;
                }
                TextDrawable textDrawable = TextDrawable.builder().buildRound(stringBuilder.toString(), mColorGenerator.getColor(position));
                imageView.setImageDrawable(textDrawable);
            }else{
                imageView.setImageResource(R.drawable.ic_person_add);
            }

            return convertView;
        }
    }
}
