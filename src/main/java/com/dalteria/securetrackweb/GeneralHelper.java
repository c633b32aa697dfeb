/*
 * Small helpers bound to one Context: a progress HUD, alert dialogs, dialog shells with a custom
 * layout, typed SharedPreferences writes, starting activities with typed extras, a random
 * ten-digit number and broadcasts. The methods do not depend on each other except that addPref
 * calls doPrefThing; their only shared state is the context. The dialogs built here need a context
 * that can show windows, such as an activity.
 */
package com.dalteria.securetrackweb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.HashMap;
import java.util.Random;

public class GeneralHelper {

    Context context;

    public GeneralHelper(Context context) {
        this.context = context;
    }

    /**
     * The HUD cannot be cancelled by the user, so the caller must show it and dismiss it.
     */
    KProgressHUD createProgressHUD(String label) {
        return KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(label)
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .setCornerRadius(10f);
    }

    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Rounded);
        // A null title leaves the dialog without a title bar; the message is always set.
        if (title != null) builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null).show();
    }

    /**
     * The dialog is built but not shown, and the back key cannot cancel it; the caller shows and
     * dismisses it.
     */
    public ProgressDialog createProDia(String context_message) {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.AppTheme_Dialog_Progress);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context_message);
        return progressDialog;
    }

    /**
     * The positive button gets a do-nothing listener so that it appears, and the negative button
     * only dismisses. Callers that need to validate input replace the positive listener through
     * getButton after show(), which stops the automatic dismiss. With show_buttons false the
     * dialog has no buttons.
     */
    public AlertDialog customDialog(String dialog_title, int layout_id, boolean is_cancelable, String positive_text, String negative_text, boolean show_buttons) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Rounded);
        builder.setTitle(dialog_title).setCancelable(is_cancelable);
        View dialogView = inflater.inflate(layout_id, null);
        builder.setView(dialogView);
        if (show_buttons) {
            builder.setPositiveButton(positive_text, (dialogInterface, i) -> { }).setNegativeButton(negative_text, null);
        }

        return builder.create();
    }

    /**
     * Same as the six-argument form, plus a neutral button that only dismisses.
     */
    public AlertDialog customDialog(String dialog_title, int layout_id, boolean is_cancelable, String positive_text, String negative_text, String neutral_text, boolean show_buttons) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_Dialog_Rounded);
        builder.setTitle(dialog_title).setCancelable(is_cancelable);
        View dialogView = inflater.inflate(layout_id, null);
        builder.setView(dialogView);
        if (show_buttons) {
            builder.setPositiveButton(positive_text, (dialogInterface, i) -> { }).setNegativeButton(negative_text, null)
            .setNeutralButton(neutral_text, null);
        }

        return builder.create();
    }

    /**
     * With is_conditional true the value is written only when the key is absent, so an existing
     * value is kept, as for a first-run default; otherwise it always overwrites.
     */
    public void addPref(String pref_key, Object value, SharedPreferences pref, boolean is_conditional) {
        SharedPreferences.Editor editor = pref.edit();
        if (is_conditional) {
            if (!pref.contains(pref_key)) {
                doPrefThing(editor, pref_key, value);
            }
        } else {
            doPrefThing(editor, pref_key, value);
        }
        editor.apply();editor.clear();
    }

    /**
     * Only String, Integer and Boolean values are written; any other type, or null, leaves the key
     * untouched without an error.
     */
    public void doPrefThing(SharedPreferences.Editor editor, String pref_key, Object value) {
        if (value instanceof String) {
            editor.putString(pref_key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(pref_key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(pref_key, (Boolean) value);
        }
    }

    public void removePref(String pref_key, SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(pref_key);
        editor.apply();editor.clear();
    }

    /**
     * Extras are copied by runtime type, and values that are not String, Integer or Boolean are
     * skipped; a null map starts the activity with no extras.
     */
    public void openActivity(Class<?> activity_class, HashMap<String, Object> intent_extras) {
        Intent startActivityIntent = new Intent(context, activity_class);
        if (intent_extras != null) {
            for (String key : intent_extras.keySet()) {
                Object value = intent_extras.get(key);
                if (value instanceof String) {
                    startActivityIntent.putExtra(key, (String) value);
                } else if (value instanceof Integer) {
                    startActivityIntent.putExtra(key, (Integer) value);
                } else if (value instanceof Boolean) {
                    startActivityIntent.putExtra(key, (Boolean) value);
                }
            }
        }
        context.startActivity(startActivityIntent);
    }

    /**
     * The first digit is drawn from 1 to 9, so the number always has exactly ten digits, between
     * 1,000,000,000 and 9,999,999,999. That is why it is returned as a long rather than an int.
     */
    public long getRandom() {
        Random random = new Random();
        char[] digits = new char[10];
        digits[0] = (char) (random.nextInt(9) + '1');
        for (int i = 1; i < 10; i++) {
            digits[i] = (char) (random.nextInt(10) + '0');
        }
        return Long.parseLong(new String(digits));
    }

    /**
     * Sends a broadcast that carries only the action and one string extra, with no component set.
     */
    public void setInnerBroadcast(String action, String extra_key, String extra_value) {
        Intent intent = new Intent(action);
        intent.putExtra(extra_key, extra_value);
        context.sendBroadcast(intent);
    }
}
