/*
 * Static helpers for dialogs, the keyboard, input checks, date and distance maths, reading streams
 * and parsing JSON errors. The only state is one static progress dialog, so at most one is
 * tracked, and hideProgressDialog closes whichever was shown last.
 */
package com.dorriren.mobile.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorriren.mobile.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class Utils {
    /**
     * Fixed at false, so isInDebug() is always false unless this constant is edited.
     */
    private static final boolean DEBUG = false;
    private static ProgressDialog progressDialog;

    public static boolean isInDebug() {
        return DEBUG;
    }

    /** An alert with the message and an OK button. */
    public static void showAlert(String message, Context context) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    /** Shows one progress dialog at a time; a new one replaces the one showing. */
    public static void showProgressDialog(String message, Context context) {
        hideProgressDialog();
        // Indeterminate and not cancelable, so the back key will not close it; only
        // hideProgressDialog does.
        progressDialog = ProgressDialog.show(context, null, message, true, false);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared after dismissing, so isShowingProgressDialog reports false and a second hide
            // does nothing.
            progressDialog = null;
        }
    }

    public static boolean isShowingProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window; any view in that
        // window will do.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean validateEmail(String email) {
        // Throws on a null email, because the matcher needs text.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Digits only, 6 to 15 of them (the prefix is a separate field). */
    public static boolean validatePhone(String phone) {
        // matches tests the whole string, so 600123456 (nine digits) passes, while 12345 and 600
        // 123 456 fail.
        return phone.matches("[0-9]{6,15}");
    }

    public static boolean isToday(Calendar date) {
        Calendar today = Calendar.getInstance();
        // Compares year and day of year, each read in its own calendar's time zone.
        return date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /** Great-circle distance in km between two points given in degrees. */
    public static double calcDist(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Haversine formula with 6371 km as the Earth's radius; for example, (0,0) to (1,0) gives
        // about 111.2 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Reads the stream as UTF-8; on a read error, what was read so far. */
    public static String StreamToString(InputStream is) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Decoding only after everything is read keeps a multi-byte character that spans two
            // 4096-byte chunks from being split.
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            // Falls back to the platform's default charset.
            return bytes.toString();
        }
    }

    /** The "message" of a server's JSON error body, null when there is none. */
    public static String parseError(InputStream is) {
        try {
            // The null default gives null when the key is missing, and a body that is not a JSON
            // object also gives null through the catch.
            return new JSONObject(StreamToString(is)).optString("message", null);
        } catch (Exception e) {
            return null;
        }
    }

    public static int dpToPx(Context context, double dp) {
        // The cast truncates, so 1.5 dp at density 1.0 becomes 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp,
                context.getResources().getDisplayMetrics());
    }

    public static boolean isSDCARDMounted() {
        // Only the mounted, writable state counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
