package com.valrivex.utils.imagePicker;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivex.FeedEvents;
import com.valrivex.api.CrashReporter;
import com.valrivex.fragments.ImageEvents;
import com.valrivex.utils.EventBusProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import events.ImageChosenEvent;

/**
 * The sheet that picks an image from the gallery or takes one with the camera. The image is saved
 * as a file in the app's cache and its file uri is posted on the event bus with the source
 * (SOURCE_CAMERA or SOURCE_GALLERY), in the event type of the opener (see post). Opened
 * from "Record" with an image already chosen, it also offers to remove that image, posting its
 * path. A profile photo is taken with the front camera.
 */
public class ImagePickerDialog extends DialogFragment {

    public static final int SOURCE_CAMERA = 0, SOURCE_GALLERY = 1;

    public static ImagePickerDialog newInstance(String imagePath, String from, boolean isProfile, String tag, String postId) {
        ImagePickerDialog dialog = new ImagePickerDialog();
        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        args.putString("from", from);
        args.putBoolean("isProfile", isProfile);
        args.putString("tag", tag);
        args.putString("postId", postId);
        dialog.setArguments(args);
        return dialog;
    }

    private String arg(String key) {
        String value = getArguments().getString(key);
        return value == null ? "" : value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout sheet = new LinearLayout(getActivity());
        sheet.setOrientation(LinearLayout.VERTICAL);
        addOption(sheet, "Choose from gallery", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), SOURCE_GALLERY);
            }
        });
        addOption(sheet, "Take a photo", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (getArguments().getBoolean("isProfile")) camera.putExtra("android.intent.extras.CAMERA_FACING", 1);
                pick(camera, SOURCE_CAMERA);
            }
        });
        if ("Record".equalsIgnoreCase(arg("from")) && !arg("imagePath").isEmpty())
            addOption(sheet, "Remove photo", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusProvider.getEventBus().post(arg("imagePath"));
                    dismiss();
                }
            });
        return sheet;
    }

    private void addOption(LinearLayout sheet, String label, View.OnClickListener onClick) {
        TextView option = new TextView(getActivity());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        option.setPadding(pad, pad, pad, pad);
        option.setTextSize(16);
        option.setGravity(Gravity.CENTER_VERTICAL);
        option.setText(label);
        option.setOnClickListener(onClick);
        sheet.addView(option, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }

    /** Hides the sheet, keeping this fragment for the picker's result. */
    private void pick(Intent intent, int source) {
        getDialog().hide();
        try {
            startActivityForResult(intent, source);
        } catch (Exception e) {
            CrashReporter.logException(e);
            dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK && data != null) {
                File file = new File(getActivity().getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
                if (requestCode == SOURCE_CAMERA) {
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    try (OutputStream out = new FileOutputStream(file)) {
                        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } else {
                    try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                }
                post(requestCode, Uri.fromFile(file));
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        dismiss();
    }

    /**
     * Each opener has its own event type, so that only it receives the image: a post's cover
     * (post id given), the new post's cover (opened from "Record"), or the profile's photos (tag).
     */
    private void post(int source, Uri uri) {
        Object event;
        if (!arg("postId").isEmpty()) event = new FeedEvents.ImageChosenEvent(source, arg("postId"), uri);
        else if ("Record".equalsIgnoreCase(arg("from"))) event = new ImageEvents.ImageChosenEvent(source, uri);
        else event = new ImageChosenEvent(source, arg("tag"), uri);
        EventBusProvider.getEventBus().post(event);
    }
}
