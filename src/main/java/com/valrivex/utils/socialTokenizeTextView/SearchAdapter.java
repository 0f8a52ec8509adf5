/*
 * Supplies the suggestion rows for mention and hashtag queries typed into the completion view. The
 * filter's performFiltering runs off the main thread and takes one of three routes: it narrows the
 * last fetched list in memory, reuses a list cached for the exact query, or queues a Volley
 * request and parses its JSON array into SocialTag objects kept in resultCache. Results reach the
 * list by assigning filteredTags and posting a runnable to the main looper that notifies the
 * adapter, so publishResults is left empty. When a result is empty, listener.onNoMatch receives
 * the query and filteredTags falls back to currentTags, the last non-empty list shown. latestQuery
 * lets a response that arrives after a newer query has started discard itself.
 */
package com.valrivex.utils.socialTokenizeTextView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrivex.AppHelper;
import com.valrivex.R;
import com.valrivex.api.ApiRequestParams;
import com.valrivex.api.ApiUtils;
import com.valrivex.api.RequestManager;
import com.valrivex.utils.CircleImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends ArrayAdapter implements Filterable {

    /**
     * getView fetches this again from RequestManager whenever it is null.
     */
    ImageLoader imageLoader = RequestManager.getInstance().getImageLoader();
    /**
     * The list most recently fetched or looked up for lastQuery; the in-memory narrowing path
     * filters this list. It starts empty, so the first query always goes to the cache or the
     * network.
     */
    private ArrayList<SocialTag> cachedTags = new ArrayList<>();
    /**
     * filteredTags is what getCount and getItem read; currentTags is the last non-empty list shown
     * and is restored into filteredTags when a query finds nothing, so the dropdown keeps its old
     * rows.
     */
    private ArrayList<SocialTag> currentTags, filteredTags;
    /**
     * Server results keyed by the full query text, opener included; it is read on the filter
     * thread and written in the response callback, so both sides lock on the map itself.
     */
    private HashMap<String, ArrayList<SocialTag>> resultCache = new HashMap<>();
    private SearchAdapterListener listener;
    /**
     * Query whose results sit in cachedTags; a new query that starts with it can be answered by
     * narrowing.
     */
    private String lastQuery;
    /**
     * Volatile because performFiltering writes it on the filter thread and the response callback
     * reads it on another thread.
     */
    private volatile String latestQuery;
    /**
     * Decoded once here and attached to every non-user tag built from a response.
     */
    Bitmap defaultAvatar;
    private Context context;

    /**
     * textViewResourceId only reaches ArrayAdapter; getView inflates R.layout.search_adapter
     * itself.
     */
    public SearchAdapter(Context context, int textViewResourceId, SearchAdapterListener listener) {
        super(context, textViewResourceId);
        this.listener = listener;
        this.defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.hashtag_bg);
        this.context = context;
    }

    /**
     * filteredTags starts null and is assigned only by filtering; a null list counts as empty.
     */
    @Override
    public int getCount() {
        return filteredTags == null ? 0 : filteredTags.size();
    }

    /**
     * A new Filter object is built on each call; all state lives in the adapter's fields, not in
     * the filter.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint skips every route and returns empty results, leaving the list
                // as it is.
                if (constraint != null) {
                    // Set before any route runs, so a response still in flight for an older query
                    // sees a mismatch and drops itself.
                    latestQuery = constraint.toString();

                    try {
                        // Narrowing path: if the query extends the last fetched one and that set
                        // has 1 to 99 entries, it is filtered in memory with no request. lastQuery
                        // "@jo" and query "@joh" keep names starting with "joh"; substring(1)
                        // drops the opener. Both the name and the query are lowercased, so the
                        // match ignores case.
                        if (lastQuery != null && constraint.toString().startsWith(lastQuery) && cachedTags != null && cachedTags.size() > 0 && cachedTags.size() < 100) {
								/* search in current set */
                            final ArrayList<SocialTag> matches = new ArrayList<>();
                            for (SocialTag t : cachedTags) {
                                if (t.displayName.toLowerCase(Locale.getDefault()).startsWith(constraint.toString().substring(1).toLowerCase(Locale.getDefault())))
                                    matches.add(t);
                            }
                            results.count = matches.size();
                            results.values = matches;

                            // notifyDataSetChanged and the listener touch views, so they are
                            // posted to the main thread instead of running on the filter thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    filteredTags = matches;
                                    if (filteredTags != null && filteredTags.size() > 0) {
                                        currentTags = filteredTags;
                                        notifyDataSetChanged();
                                    } else {
                                        // No narrowed match: the list is invalidated, the listener
                                        // receives the constraint, and filteredTags goes back to
                                        // the last non-empty list.
                                        notifyDataSetInvalidated();
                                        listener.onNoMatch(constraint);
                                        filteredTags = currentTags;
                                    }
                                }
                            });
                            return results;
                        }
                        final String query = constraint.toString();
                        // Queries of four characters or fewer, opener included, are neither looked
                        // up nor fetched, and results stay empty; "@jo" does nothing here, while
                        // "@john" (length 5) goes on.
                        if (query.length() > 4) {
                            synchronized (resultCache) {
                                // cachedTags is replaced by the lookup result; null means this
                                // exact query has not been fetched yet.
                                cachedTags = (resultCache.get(query));
                            }

                            if (cachedTags == null) {
                                // Method 1 is Volley's POST constant, so getParams below supplies
                                // the request body.
                                StringRequest getRequest = new StringRequest(1,
                                        ApiUtils.baseUrl, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        try {
                                            ArrayList<SocialTag> tags = new ArrayList<>();

                                            Log.d("GetSearchTagsAndHash", "--------onResponse-------" + String.valueOf(System.currentTimeMillis()));
                                            // The body must parse as a JSON array; any other
                                            // shape, or a missing required field, throws
                                            // JSONException and lands in the catch below.
                                            JSONArray arr = new JSONArray(response);
                                            if (arr.length() > 0) {

                                                for (int i = 0; i < arr.length(); i++) {

                                                    JSONObject obj = arr.optJSONObject(i);
                                                    // ResultType 1 equals SocialTag.TAG_TYPE_USER and
                                                    // carries a picture path and gender; other types
                                                    // pass a null gender, which SocialTag turns into -1,
                                                    // and get the hashtag bitmap.
                                                    int resultType = obj.getInt("ResultType");
                                                    SocialTag tag;
                                                    if (resultType == 1) {
                                                        String picturePath = obj.optString("ProfilePicturePath");
                                                        String genderId = obj.optString("Gender_ID");
                                                        // The array index i is passed as the tag id, so ids
                                                        // are only unique within one response.
                                                        tag = new SocialTag(i,
                                                                null,
                                                                obj.getString("ResultValue"),
                                                                obj.getString("UniqueName"),
                                                                obj.getString("ResultID"),
                                                                genderId, resultType, picturePath, obj.optBoolean("Stared"), obj.optBoolean("Verified")
                                                        );
                                                    } else {
                                                        tag = new SocialTag(i,
                                                                null,
                                                                obj.getString("ResultValue"),
                                                                obj.getString("UniqueName"),
                                                                obj.getString("ResultID"),
                                                                null, resultType, null, obj.optBoolean("Stared"), obj.optBoolean("Verified")
                                                        );
                                                        tag.setAvatar(defaultAvatar); // Set hashtag icon
                                                    }


                                                    tags.add(tag);
                                                }
                                            }
                                            Log.d("GetSearchTagsAndHash", "--------finish parse-------" + String.valueOf(System.currentTimeMillis()));
                                            synchronized (resultCache) {
                                                // The result is cached before the staleness check,
                                                // so even a superseded response serves a later
                                                // identical query without another request.
                                                resultCache.put(query, tags);
                                            }
                                            // Stale response: a newer constraint has arrived, so
                                            // the shown list and lastQuery stay untouched.
                                            if (!query.equals(latestQuery)) return;
                                            cachedTags = tags;
                                            filteredTags = cachedTags;
                                            lastQuery = query;
                                            // Same main-thread publish as the other routes: a
                                            // non-empty list replaces currentTags, an empty one
                                            // triggers onNoMatch and falls back.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    if (filteredTags != null && filteredTags.size() > 0) {
                                                        notifyDataSetChanged();
                                                        currentTags = filteredTags;
                                                    } else {
                                                        notifyDataSetInvalidated();
                                                        listener.onNoMatch(query);
                                                        filteredTags = currentTags;
                                                    }
                                                }
                                            });
                                            Log.d("GetSearchTagsAndHash", "--------notifyDataSetChanged-------" + String.valueOf(System.currentTimeMillis()));
                                        } catch (JSONException e) {
                                            // Parse failure counts as no match, and cachedTags is
                                            // reset to the last shown list so narrowing keeps
                                            // working from it.
                                            notifyDataSetInvalidated();
                                            listener.onNoMatch(query);
                                            filteredTags = currentTags;
                                            cachedTags = filteredTags;
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Network errors go to the tab activity's error dialog,
                                        // preferring the message of the underlying cause when
                                        // there is one.
                                        AppHelper.getTabActivity().handleErrorDialog(error.getCause() != null ? error.getCause().getMessage() : error.getMessage());
                                        VolleyLog.d("Server", "Error: " + error.getMessage());
                                    }
                                }) {
                                    @Override
                                    protected Response<String> parseNetworkResponse(com.android.volley.NetworkResponse response) {
                                        // Response decoding is delegated to ApiRequestParams
                                        // instead of Volley's default string parsing.
                                        return ApiRequestParams.parseNetworkResponse(response);
                                    }

                                    @Override
                                    protected Map<String, String> getParams() {
                                        // The POST parameters are built from the full query text,
                                        // opener included.
                                        return ApiRequestParams.searchParams(query);
                                    }
                                };

                                Log.d("GetSearchTagsAndHash", "--------doInBackground Init-------" + String.valueOf(System.currentTimeMillis()));
                                // Queued asynchronously; performFiltering returns empty results at
                                // once and the callback above publishes later.
                                RequestManager.getInstance().getRequestQueue().add(getRequest);
                            } else {
                                // avoid unnecessary re-get
                                lastQuery = query;
                                // Cache hit: the stored list is published the same way as a fresh
                                // response, without a request.
                                filteredTags = cachedTags;
                                results.values = cachedTags;
                                results.count = cachedTags.size();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        if (filteredTags != null && filteredTags.size() > 0) {
                                            notifyDataSetChanged();
                                            currentTags = filteredTags;
                                        } else {
                                            notifyDataSetInvalidated();
                                            listener.onNoMatch(query);
                                            filteredTags = currentTags;
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Any other exception is only logged; on the main thread the list is kept
                        // if it still has rows, otherwise both lists are reset to empty so later
                        // narrowing has nothing stale to filter.
                        Log.d("HUS", "EXCEPTION " + e);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if (filteredTags != null && filteredTags.size() > 0) {
                                    notifyDataSetChanged();
                                } else {
                                    notifyDataSetInvalidated();
                                    filteredTags = new ArrayList<>();
                                    cachedTags = new ArrayList<>();
                                }
                            }
                        });
                    }
                }
                return results;
            }

            // Intentionally empty; filtered lists are assigned directly by performFiltering and
            // its posted runnables.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        };
    }

    @Override
    public SocialTag getItem(int i) {
        // A null filteredTags or an index out of range yields null, which getView skips, leaving
        // the row's old content.
        try {
            return filteredTags.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cached child views of one row, stored in the row's tag so recycled rows skip findViewById.
     */
    class SearchViewHolder {
        CircleImageView avatar;
        TextView nameText, userNameText;
        LinearLayout userNameRow, nameRow;
        /**
         * The name row's layout params from the inflated layout, kept so a recycled hashtag row
         * can be turned back into a mention row.
         */
        ViewGroup.LayoutParams nameRowParams;
        ImageView verifiedIcon, starIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchViewHolder holder;
        if (imageLoader == null)
            imageLoader = RequestManager.getInstance().getImageLoader();

        // Inflate and bind the holder only for a new row; a recycled row brings its holder in its
        // tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.search_adapter, parent, false);
            holder = new SearchViewHolder();
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.photo);
            holder.nameText = (TextView) convertView.findViewById(R.id.txtName);
            holder.userNameText = (TextView) convertView.findViewById(R.id.userName);
            holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.isVer);
            holder.starIcon = (ImageView) convertView.findViewById(R.id.isStar);
            holder.userNameRow = (LinearLayout) convertView.findViewById(R.id.userNameLinear);
            holder.nameRow = (LinearLayout) convertView.findViewById(R.id.nameLinear);
            holder.nameRowParams = holder.nameRow.getLayoutParams();
            convertView.setTag(holder);
        } else {
            holder = (SearchViewHolder) convertView.getTag();
        }

        SocialTag t = getItem(position);

        if (t != null) {
            holder.nameText.setText(t.displayName);

            int placeholderId;
            // A hashtag is a tag with gender -1 (a null genderId) and no picture path; everything
            // else is drawn as a mention.
            if (t.gender == -1 && (t.picturePath == null || t.picturePath.isEmpty())) {
                // hashtag
                com.squareup.picasso.Picasso.with(context).cancelRequest(holder.avatar);
                holder.avatar.setImageResource(R.drawable.hashtag_bg);
                holder.userNameRow.setVisibility(View.GONE);
                holder.userNameText.setVisibility(View.GONE);
                // With the username row hidden, the name row gets fresh wrap-width, full-height
                // params so the name sits left and vertically centred.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                holder.nameRow.setLayoutParams(lp);
            } else {
                // mention
                if (t.gender == 1) {
                    placeholderId = R.drawable.male_large_icon;
                } else if (t.gender == 2) {
                    placeholderId = R.drawable.female_large_icon;
                } else {
                    placeholderId = R.drawable.other_large_icon;
                }
                holder.userNameText.setText(t.uniqueName);
                holder.userNameText.setVisibility(View.VISIBLE);
                holder.userNameRow.setVisibility(View.VISIBLE);
                holder.nameRow.setLayoutParams(holder.nameRowParams);
                String avatarUrl = t.picturePath;
                // Picasso rejects an empty path string, while a null path just shows the
                // placeholder.
                if (avatarUrl == null || avatarUrl.isEmpty()) avatarUrl = null;
                RequestCreator r = com.squareup.picasso.Picasso.with(context).load(avatarUrl);
                r.error(placeholderId);
                r.placeholder(placeholderId);
                r.into(holder.avatar);
            }
            // Badges are set on every bind, so a recycled row never keeps another tag's icons.
            holder.verifiedIcon.setVisibility(t.verified ? View.VISIBLE : View.GONE);
            holder.starIcon.setVisibility(t.starred ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    /**
     * Called on the main thread with the query text whenever a query ends with no rows.
     */
    public interface SearchAdapterListener {
        void onNoMatch(CharSequence text);
    }
}
