/*
 * Shows a horizontal strip of background images: a camera item at index 0, followed by images
 * fetched from the server on a background thread. Taps on the strip go to the hosting activity
 * through ImageSelectListener, which onAttach takes from the activity; a tap on position 0 opens
 * an image picker dialog instead. The adapter's selectedIndex holds the selection. It is set on
 * tap, set to 1 once fetched images exist, and reset to -1 on unselect or when a String event
 * reaches removePhoto. Picker results come back as ImageChosenEvent over the event bus, which the
 * fragment joins in onAttach and leaves in onDetach.
 */
package com.valrivex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrivex.BgImageAdapter;
import com.valrivex.R;
import com.valrivex.api.CrashReporter;
import com.valrivex.api.ServerApi;
import com.valrivex.utils.EventBusProvider;
import com.valrivex.utils.ValriVexUtils;
import com.valrivex.utils.RecyclerClickListener;
import com.valrivex.utils.imagePicker.ImagePickerDialog;

import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundImageFragment extends Fragment{

    private RecyclerView recyclerView;
    BgImageAdapter adapter;
    /**
     * Backing list shared with the adapter: the camera item sits at index 0 and fetched images
     * follow it. It is changed only on the UI thread, because loadImages posts its work through
     * runOnUiThread.
     */
    private Vector<BgImageAdapter.ImageItem> images = new Vector();
    ImageSelectListener listener;
    /**
     * Path of the last image picked through the picker. It is handed to the picker dialog when the
     * dialog opens, and removePhoto clears it.
     */
    String selectedImagePath;

    /**
     * Returns a plain instance; the listener the fragment uses is the one onAttach takes from the
     * activity.
     */
    public static BackgroundImageFragment newInstance(ImageSelectListener listener) {
        return new BackgroundImageFragment();
    }

    private void openPicker() {
        // The dialog returns no value here; a chosen image arrives later as an ImageChosenEvent
        // handled by getImage.
        ImagePickerDialog customBottomSheetDialogFragment = ImagePickerDialog.newInstance(selectedImagePath,"Record", false,"","");
        customBottomSheetDialogFragment.show(((androidx.appcompat.app.AppCompatActivity) getActivity()).getFragmentManager(), "Custom Bottom Sheet");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.record_bg_tab, container, false);

        new AlertDialog.Builder(getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.bgImagesList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // A tap has three outcomes. Position 0 marks the camera item and opens the picker. A
        // position other than the current selection becomes selected and its URL is reported.
        // Tapping the selected item again clears the selection: with selectedIndex 2, tapping 2
        // sets -1 and calls onUnselectedImage, while tapping 3 sets 3 and calls onImageSelected
        // with item 3's url.
        recyclerView.addOnItemTouchListener(new RecyclerClickListener(getActivity(), recyclerView, new RecyclerClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position 0 is the camera item that opens the picker
                if (position == 0) {
                    adapter.selectedIndex = position;
                    openPicker();
                } else if (position != adapter.selectedIndex) {
                    adapter.selectedIndex = position;
                    final BgImageAdapter.ImageItem item = ((BgImageAdapter)recyclerView.getAdapter()).getItem(position);
                    listener.onImageSelected(item.url);
                } else {
                    adapter.selectedIndex = -1;
                    listener.onUnselectedImage();
                }
                // Redraws every row so the highlight follows the new selectedIndex.
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        this.adapter = new BgImageAdapter(getActivity(), this.images);

        images.clear();

        // The fetch runs off the UI thread, and loadImages posts its result back. That post runs
        // only after this onCreateView returns, so the camera item added below is already at index
        // 0 when fetched items are appended.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadImages(ServerApi.fetchArrayDefault());
            }
        }).start();

        BgImageAdapter.ImageItem item = this.adapter.new ImageItem(0, R.drawable.icon_photocam);
        this.images.add(item);

        this.recyclerView.setAdapter(this.adapter);

        return view;
    }

    /**
     * Item ids continue from the current list size. With only the camera item present, ind starts
     * at 1, so three fetched entries get ids 1, 2 and 3.
     */
    public void loadImages(final JSONArray jsonArray) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (jsonArray != null) {
                        int i;
                        int ind = images.size();
                        for (i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject obj = jsonArray.optJSONObject(i);
                                BgImageAdapter.ImageItem pl = adapter.new ImageItem(ind, ValriVexUtils.optStringOrNull(obj, "ImagePath"));
                                images.add(pl);
                                ind++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Auto-selects the first fetched image at index 1 and reports it. If the fetch
                    // returned null or nothing, only the camera item remains and nothing is
                    // selected.
                    if (images.size() > 1) {
                        adapter.selectedIndex = 1;
                        final BgImageAdapter.ImageItem item = ((BgImageAdapter)recyclerView.getAdapter()).getItem(1);
                        listener.onImageSelected(item.url);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // Catches failures such as getActivity returning null after the fragment is detached;
            // they are logged, not thrown.
            CrashReporter.logException(e);
        }
    }

    @Subscribe
    public void getImage(ImageEvents.ImageChosenEvent event) {
        int type = event.type;
        // Only picker result types 0 and 1 are acted on; any other type is ignored.
        if (type == 0 || type == 1) {
            selectedImagePath = event.uri.getPath();
            listener.onUploadImageChoose(event.uri);
        }
    }

    public interface ImageSelectListener{
        public void onImageSelected(String ImagePath);
        public void onUnselectedImage();
        public void onUploadImageChoose(Uri imagePath);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement ImageSelectListener, the failed cast is logged
            // rather than thrown.
            EventBusProvider.getEventBus().register(this);
            this.listener= (ImageSelectListener) activity;
        } catch (ClassCastException e) {
            CrashReporter.logException(new ClassCastException(activity.toString() + " must implement BgImageSelect"));
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        EventBusProvider.getEventBus().unregister(this);
    }

    @Subscribe
    public void removePhoto(String imagePath) {
        // Clears both the stored path and the adapter selection, then tells the listener nothing
        // is selected.
        this.selectedImagePath = null;
        this.adapter.selectedIndex = -1;
        listener.onUnselectedImage();
    }
}
