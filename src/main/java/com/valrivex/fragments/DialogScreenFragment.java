/*
 * Shows a small dismissible dialog from the fragment_dialog_screen layout, and its ok button
 * closes it. onCreateView inflates the layout and strips the window's title and background.
 * onStart, which runs once the dialog exists, lets a back press or an outside touch cancel it and
 * stretches it to the screen's width.
 */
package com.valrivex.fragments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valrivex.R;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DialogScreenFragment extends DialogFragment {
  private HashMap viewCache;

  /**
   * Empties the view cache only if one was created, so calling it before anything is cached does
   * nothing.
   */
  public void clearCache() {
    HashMap cache = this.viewCache;
    if(cache != null) {
      cache.clear();
    }

  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  @Nullable
  public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_dialog_screen, container, false);
    if(this.getDialog() != null) {
      Dialog dialog = this.getDialog();

      if(dialog.getWindow() != null) {
        Dialog backgroundDialog = this.getDialog();
        // A ColorDrawable of colour 0 is fully transparent, so only the inflated layout's own
        // background shows.
        backgroundDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        Dialog featureDialog = this.getDialog();
        // 1 is Window.FEATURE_NO_TITLE
        featureDialog.getWindow().requestFeature(1);
      }
    }

    TextView heading = (TextView) view.findViewById(R.id.heading);
    Button okButton = (Button) view.findViewById(R.id.ok);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View it) {
        // The dialog is read again when the click happens, and a null dialog makes the click do
        // nothing.
        Dialog dialog = DialogScreenFragment.this.getDialog();
        if(dialog != null) {
          dialog.dismiss();
        }

      }
    });
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.clearCache();
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = this.getDialog();

    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the dialog takes the full width and a height
    // fitted to its content.
    dialog.getWindow().setLayout(-1, -2);
  }
}
