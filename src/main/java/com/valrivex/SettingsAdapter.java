/*
 * Adapter for a settings list with two row layouts, chosen per item by SettingKind. NORMAL rows
 * are plain labels whose taps go to OnSettingClickListener. EMAIL and PASSWORD rows hold an input
 * box and an icon that toggles between edit and done. On done, the text is validated locally and
 * then sent through ServerApi. A null result accepts the change, and a non-null result is shown as
 * a dialog message. Every getView inflates a fresh row, so edit state lives in each SettingItem's
 * editing flag and is reapplied on every bind.
 */
package com.valrivex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.core.BaseActivity;
import com.valrivex.utils.ValriVexUtils;

import java.util.Vector;

public class SettingsAdapter extends BaseAdapter {

  Context context;

  /**
   * Holds the views of an EMAIL or PASSWORD row; bindEditableRow fills in the view references on
   * each bind.
   */
  class EditableRowHolder {
    LinearLayout root;
    TextView label;
    EditText inputBox;
    ImageView submitIcon;
    SettingItem item;
  }

  class RowHolder {
    LinearLayout root;
    TextView label;
    ImageView photo, leftPhoto;
    SettingItem item;
  }

  /**
   * getView picks the layout from this: NORMAL uses the plain row, EMAIL and PASSWORD the editable
   * row.
   */
  public enum SettingKind {
    NORMAL, EMAIL, PASSWORD, SEPARATOR
  }

  protected Vector<SettingItem> items;
  private int focusedPosition;

  protected LayoutInflater inflater;

  OnSettingClickListener listener;

  public interface OnSettingClickListener {

    public void onSettingClick(SettingItem item);

  }

  BaseActivity activity;

  /**
   * For editable rows the value "-1" leaves the box empty and keeps the edit/done toggle; value
   * must be set through setValue before the row is bound, since bindEditableRow calls methods on
   * it.
   */
  public class SettingItem {
    Bitmap bitmap;

    public int id;
    boolean showArrow;
    String label, value;
    SettingKind kind;
    /**
     * Survives rebinding because getView rebuilds each row from the item, so a row scrolled away
     * and back reopens in the same mode.
     */
    boolean editing = false;

    public SettingItem(final int id, String label, boolean showArrow, SettingKind settingKind) {
      this.id = id;
      this.label = label;
      this.showArrow = showArrow;
      this.kind = settingKind;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public void setEditing(boolean editing) {
      this.editing = editing;
    }

  }

  /**
   * context must be a BaseActivity, since it is cast here and later used to show dialogs.
   */
  public SettingsAdapter(Context context, Vector<SettingItem> items, OnSettingClickListener listener) {
    new Handler();
    this.items = items;
    inflater = LayoutInflater.from(context);
    this.context = context;
    this.listener = listener;
    activity = (BaseActivity) context;
  }

  /**
   * Reads the SettingItem that bindRow stored in the row root's tag; any exception is logged
   * instead of propagating.
   */
  protected View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        listener.onSettingClick(((SettingItem) v.getTag()));
      } catch (Exception e) {
        CrashReporter.logException(e);
      }

    }
  };

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.elementAt(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Two-click toggle driven by item.editing: the first click unlocks the box, the second validates
   * and submits it. The listener holds the holder of the row it was bound with.
   */
  class SubmitClickListener implements View.OnClickListener {

    private EditableRowHolder holder;

    private final SettingItem item;
    private final SettingsAdapter adapter;

    SubmitClickListener(SettingsAdapter adapter, SettingItem item, EditableRowHolder holder) {
      this.adapter = adapter;
      this.item = item;
      this.holder = holder;
    }

    @Override
    public void onClick(final View view) {

      // Only attached to the submit icon, which is an ImageView.
      ImageView v = (ImageView) view;
      if (!item.editing) {
        item.setEditing(true);

        v.setImageResource(R.drawable.input_done);

        holder.inputBox.setEnabled(true);
        holder.inputBox.setTextColor(ContextCompat.getColor(context, R.color.hmo_blue_2018));
        holder.inputBox.requestFocus();
        // The password box is cleared when editing starts, so the user types a new password
        // instead of editing the text shown.
        if (item.kind == SettingKind.PASSWORD) {
          holder.inputBox.setText("");
        }

      } else {
        String newValue = holder.inputBox.getText().toString();
        if (newValue.isEmpty()) {
          // Nothing entered: restore the previous value and leave edit mode
          holder.inputBox.setText(item.value);
          item.setEditing(false);
          v.setImageResource(R.drawable.input_edit);
          v.setTag(R.drawable.input_edit);
          holder.inputBox.setEnabled(false);
          holder.inputBox.setTextColor(ContextCompat.getColor(context, R.color.hmo_black_2018));

        } else {
          // The row stays in edit mode until the server answers; a failed local check leaves it
          // editable with the text still in the box.
          if (item.kind == SettingKind.EMAIL) {
            if (validateEmail(holder.inputBox)) {
              // A null result means accepted: the new text is stored and the row locks. Any other
              // result is shown as a message, and the row stays in edit mode so the user can
              // retry.
              ServerApi.fetchWithUrlCallback(holder.inputBox.getText().toString(), new ServerApi.ResultCallback() {
                @Override
                public void onResult(String result) {
                  if (result != null) {
                    adapter.activity.ShowSimpleDialog(null, result);
                  } else {
                    item.setValue(newValue);
                    item.setEditing(false);
                    v.setImageResource(R.drawable.input_edit);
                    v.setTag(R.drawable.input_edit);
                    holder.inputBox.setEnabled(false);
                    holder.inputBox.setTextColor(ContextCompat.getColor(adapter.context, R.color.hmo_black_2018));
                  }
                }
              });

            }
          } else if (item.kind == SettingKind.PASSWORD) {
            if (validatePassword(holder.inputBox)) {
              ServerApi.fetchWithLocationCallback(holder.inputBox.getText().toString(), new ServerApi.ResultCallback() {
                @Override
                public void onResult(String result) {
                  if (result != null) {
                    adapter.activity.ShowSimpleDialog(null, result);
                  } else {
                    item.setEditing(false);
                    v.setImageResource(R.drawable.input_edit);
                    v.setTag(R.drawable.input_edit);
                    holder.inputBox.setEnabled(false);
                    holder.inputBox.setTextColor(ContextCompat.getColor(adapter.context, R.color.hmo_black_2018));
                  }
                }

              });
            }
          }

        }
      }

    }

  }

  private void bindEditableRow(final EditableRowHolder holder, final int position, final View convertView) {
    holder.item = items.elementAt(position);
    final SettingItem item = holder.item;
    // A password row is drawn with its placeholder and out of edit mode, so an edit in progress
    // starts over rather than sending the placeholder.
    if (item.kind == SettingKind.PASSWORD) item.setEditing(false);
    // Views are looked up on every bind because getView inflates a new row each time.
    holder.root = (LinearLayout) convertView.findViewById(R.id.llRoot);
    holder.label = (TextView) convertView.findViewById(R.id.lable);
    holder.inputBox = (EditText) convertView.findViewById(R.id.inputbox);
    holder.submitIcon = (ImageView) convertView.findViewById(R.id.submit);

    holder.label.setText(item.label);
    // "-1" leaves the box at its layout default; equalsIgnoreCase treats "-1" the same in any
    // case.
    if (!item.value.equalsIgnoreCase("-1"))
      holder.inputBox.setText(item.value);

    // Focus requested by SubmitClickListener while editing brings up the soft keyboard; losing
    // focus, or gaining it outside edit mode, resets focusedPosition.
    holder.inputBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && item.editing == true) {
          InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(holder.inputBox, InputMethodManager.SHOW_IMPLICIT);


        } else {
          focusedPosition = -1;
        }
      }
    });

    if(item.kind == SettingKind.PASSWORD){
      // TYPE_CLASS_TEXT combined with the variation flag masks password input and gives email rows
      // the address keyboard.
      holder.inputBox.setInputType(InputType. TYPE_TEXT_VARIATION_PASSWORD | InputType. TYPE_CLASS_TEXT);
    } else  if(item.kind == SettingKind.EMAIL){
      holder.inputBox.setInputType(InputType. TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType. TYPE_CLASS_TEXT);
    }

    // Worked cases: value "-1" shows done and a blue enabled box when editing, otherwise edit and
    // a grey disabled box. An EMAIL row with a real value hides the icon and locks the box. A
    // PASSWORD row with a real value matches neither branch and keeps the layout defaults.
    if (item.value.equalsIgnoreCase("-1")) {
      if (item.editing) {
        holder.submitIcon.setImageResource(R.drawable.input_done);
        holder.inputBox.setEnabled(true);
        holder.inputBox.setTextColor(ContextCompat.getColor(context, R.color.hmo_blue_2018));
      } else {
        holder.submitIcon.setImageResource(R.drawable.input_edit);
        holder.inputBox.setEnabled(false);
        holder.inputBox.setTextColor(ContextCompat.getColor(context, R.color.hmo_black_2018));
      }
    }
    else if(item.kind == SettingKind.EMAIL) {
      holder.submitIcon.setVisibility(View.GONE);
      holder.inputBox.setEnabled(false);
      holder.inputBox.setTextColor(ContextCompat.getColor(context, R.color.hmo_black_2018));
    }

    // A new listener per bind, tied to this row's holder and item.
    holder.submitIcon.setOnClickListener(new SubmitClickListener(this, item, holder));
  }

  private void bindRow(final RowHolder holder, final int position, final View convertView) {
    holder.item = items.elementAt(position);
    holder.root = (LinearLayout) convertView.findViewById(R.id.llRoot);
    holder.photo = (ImageView) convertView.findViewById(R.id.photo);
    holder.leftPhoto = (ImageView) convertView.findViewById(R.id.left_photo);
    holder.label = (TextView) convertView.findViewById(R.id.txtName);
    holder.root.setOnClickListener(itemClickListener);

    // Matched case-insensitively against the label text; context.getColor needs API level 23 or
    // later.
    if(holder.item.label.equalsIgnoreCase("Verify Email")){
      holder.label.setTextColor(context.getColor(R.color.hmo_red));
    }
    else {
      holder.label.setTextColor(context.getColor(R.color.hmo_black_2018));
    }

    holder.label.setText(holder.item.label);

    // A negative id centres the label; any other id gets a normal typeface and left alignment.
    if (holder.item.id < 0) {
      holder.label.setGravity(Gravity.CENTER);
    } else {
      holder.label.setTypeface(null, Typeface.NORMAL);
      holder.label.setGravity(Gravity.LEFT);
    }

    // Read back by itemClickListener when the row is tapped.
    holder.root.setTag(holder.item);

    if (holder.item.showArrow)
      holder.photo.setBackgroundResource(R.drawable.arrow);
    else
      holder.photo.setBackgroundResource(0);

    Bitmap bitmap = holder.item.bitmap;

    if (bitmap != null) {
      holder.leftPhoto.setImageBitmap(bitmap);
      holder.leftPhoto.setVisibility(View.VISIBLE);
    } else {
      holder.leftPhoto.setVisibility(View.GONE);
    }

  }

  /**
   * Only swaps the vector; the list redraws only after notifyDataSetChanged is called.
   */
  public void setItems(Vector<SettingItem> items) {
    this.items = items;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // convertView is replaced by a fresh inflation for these kinds, so rows are never recycled and
    // nothing stale carries over between positions.
    SettingKind settingKind = items.elementAt(position).kind;

    if (settingKind == SettingKind.NORMAL) {
      convertView = inflater.inflate(R.layout.settings_adapter, null);

      RowHolder holder = new RowHolder();
      convertView.setTag(holder);
      bindRow(holder, position, convertView);
    } else  if (settingKind == SettingKind.EMAIL || settingKind == SettingKind.PASSWORD) {
      convertView = inflater.inflate(R.layout.settings_editable_adapter, null);
      EditableRowHolder holder = new EditableRowHolder();
      convertView.setTag(holder);
      bindEditableRow(holder, position, convertView);
    }

    convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
    });

    return convertView;
  }

  /**
   * Accepts lengths 6 to 15 inclusive: "abc" shows the minimum-length dialog, "abcdef" passes, and
   * a 16-character password shows the maximum-length dialog. Empty text returns false with no
   * dialog.
   */
  final boolean validatePassword(EditText edit) {
    String password = edit.getText().toString();

    if (password.isEmpty()) {
      return  false;
    }
    boolean invalid = false;
    if (password.length() < 6) {
      activity.ShowSimpleDialog("Invalid Password", "Password must be at least 6 characters");
      invalid = true;
    } else if (password.length() > 15) {
      activity.ShowSimpleDialog("Invalid Password", "Password must be maximum 15 characters");
      invalid = true;
    }
    if (invalid) {
      // Queued with post, so the focus request runs only after the current click handling returns.
      edit.post(new Runnable() {
        @Override
        public void run() {
          edit.requestFocus();
        }
      });
      return false;
    }

    return true;
  }

  /**
   * Validity comes from ValriVexUtils.isValidEmail. On failure it shows a dialog and refocuses the box.
   */
  private boolean validateEmail(EditText edit) {
    String email = edit.getText().toString();

    boolean invalid = !ValriVexUtils.isValidEmail(email);

    if (invalid) {
      activity.ShowSimpleDialog(null, "Invalid Email");

      edit.post(new Runnable() {
        @Override
        public void run() {
          edit.requestFocus();
        }
      });

      return false;
    }

    return true;
  }

}
