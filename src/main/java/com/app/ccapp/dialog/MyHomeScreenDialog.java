/*
 * Shows a dialog with a transparent background whose clean button spins without stopping. The
 * context given to the constructor is used both to build the dialog and to inflate its layout, so
 * it must be an activity context that can show windows.
 */
package com.app.ccapp.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.app.ccapp.R;

public class MyHomeScreenDialog {

    private Context context;

    public MyHomeScreenDialog(Context context) {
        this.context = context;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogStyleHomeScreen);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_home_screen, null);

        ImageView btnClean = layout.findViewById(R.id.btnClean);
        // With no pivot given, RotateAnimation turns around the view's top-left corner. One full
        // turn takes 1000 ms, and it repeats Integer.MAX_VALUE times, so it keeps spinning while
        // the dialog is open.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360);
        rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
        rotateAnimation.setDuration(1000);
        btnClean.startAnimation(rotateAnimation);

        AlertDialog dialog = builder.create();
        // The window exists once create() has returned. Clearing its background and passing zero
        // spacing to setView leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(layout, 0, 0, 0, 0);
        dialog.show();
    }

}
