package a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the toast library the app calls as a.a.a.b_2: a() makes a plain toast, b() an
 * error toast with red text.
 */
public class b_2 {

    public static Toast a(Context context, CharSequence message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast b(Context context, CharSequence message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.parseColor("#C62828"));
        text.setPadding(24, 16, 24, 16);
        toast.setView(text);
        return toast;
    }
}
