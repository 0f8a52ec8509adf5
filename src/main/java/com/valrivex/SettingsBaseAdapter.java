/*
 * RecyclerView adapter that shows list rows followed by one loading footer. Each row wraps a
 * JSONObject. Subclasses create the row holders and add their own binding. The base class binds
 * the nickname, the click callbacks, the hidden state of padding_delete rows and the profile
 * photo. createItemViewHolder must return a UserViewHolder, because bindItem casts every row
 * holder to it before the subclass's bindItemViewHolder runs.
 */
package com.valrivex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.api.RequestManager;
import com.valrivex.utils.ValriVexUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Vector;

import org.json.JSONObject;

public abstract class SettingsBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  protected Vector<ListItem> items;
  /**
   * Read only when the footer is bound; setLoading does not notify, so the progress bar changes on
   * the footer's next bind.
   */
  protected boolean loading;
  protected Context context;
  OnRowActionListener listener;

  enum RowType {
    padding_delete, show
  }

  public interface OnRowActionListener {
    void onItemSecondaryAction(ListItem item);

    void onPhotoClicked(ListItem item);

    void onNameClicked(ListItem item);

    void onItemClicked(ListItem item);
  }

  public class ListItem {
    public int id;

    public RowType type = RowType.show;
    public JSONObject json;

    public ListItem(final int id, final JSONObject obj) {
      this.id = id;
      this.json = obj;
    }

  }

  public SettingsBaseAdapter(final Context context, Vector<ListItem> items, OnRowActionListener listener) {
    RequestManager.getInstance().getImageLoader();

    this.items = items;
    this.context = context;
    this.listener = listener;
  }

  @Override
  public int getItemCount() {
    // A null or empty list gives no rows and no footer; with 3 items the count is 4 and the footer
    // sits at position 3.
    if (items == null || items.size() == 0)
      return 0;
    // One extra row for the loading footer
    return items.size() + 1;
  }

  /**
   * -1 marks the footer and 1 an item row; onCreateViewHolder accepts only these two values.
   */
  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return 1;
    }
    if (position == getItemCount() - 1) {
      return -1;
    }
    return 1;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == -1) {
      View view = LayoutInflater.from(context).inflate(R.layout.loading_footer, parent, false);
      return new FooterViewHolder(view);
    } else if (viewType == 1) {
      return createItemViewHolder(parent);
    } else
      throw new IllegalArgumentException("Invalid ViewType: " + viewType);
  }

  public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent);

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if (getItemViewType(position) == -1) {
      ((FooterViewHolder) holder).progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    } else {
      // The footer is always the last position, so here position is below items.size().
      final ListItem item = items.elementAt(position);

      // The base binding runs first, so a subclass can override the listeners or views it sets.
      bindItem(holder, position, item);
      bindItemViewHolder(holder, position, item);
    }
  }

  class FooterViewHolder extends RecyclerView.ViewHolder {
    ProgressBar progressBar;

    public FooterViewHolder(View itemView) {
      super(itemView);
      this.progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
    }
  }

  public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, ListItem item);

  public void bindItem(RecyclerView.ViewHolder holder, int position, final ListItem item) {
    final UserViewHolder userHolder = (UserViewHolder) holder;

    userHolder.nameText.setText(item.json.optString("Nickname"));
    userHolder.nameText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onNameClicked(item);
      }
    });
    userHolder.photo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        listener.onPhotoClicked(item);

      }
    });

    // Taps on the row itself are reported as onItemSecondaryAction.
    userHolder.root.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onItemSecondaryAction(item);
      }
    });

    // A padding_delete row stays in the adapter, so positions do not shift, but it is hidden and
    // given a height of 1.
    if (item.type == RowType.padding_delete) {
      userHolder.itemView.setVisibility(View.GONE);
      userHolder.itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));

    } else {
      userHolder.itemView.setVisibility(View.VISIBLE);
      userHolder.itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

    }

    int errorId = R.drawable.other_large_icon;
    // optInt returns 0 when the key is missing or not numeric, which keeps the other icon.
    int gender = item.json.optInt("Gender_ID");
    if (gender == 1) {
      errorId = R.drawable.male_large_icon;
    } else if (gender == 2) {
      errorId = R.drawable.female_large_icon;
    }
    // A missing or empty path becomes null, so Picasso starts no request and the gender icon stays
    // as the photo.
    String url = ValriVexUtils.optStringOrNull(item.json, "ProfilePicturePath");
    if (url == null || url.isEmpty())
      url = null;

    RequestCreator request = Picasso.with(context).load(url);

    request.error(errorId);
    request.placeholder(errorId);

    request.into(userHolder.photo);

  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

}
