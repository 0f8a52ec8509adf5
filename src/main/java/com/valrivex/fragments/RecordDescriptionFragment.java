/*
 * Holds the text field where a post's description and tags are typed, and gives the host getters
 * for both. getDescription returns the field's display string and getTags its final string, each
 * trimmed. Both need onCreateView to have bound descriptionField. When the field loses focus, the
 * soft keyboard is hidden.
 */
package com.valrivex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valrivex.R;
import com.valrivex.api.CrashReporter;
import com.valrivex.utils.socialTokenizeTextView.SocialContactsCompletionView;

public class RecordDescriptionFragment extends Fragment {

    SocialContactsCompletionView descriptionField;
    TextView pageTitle;

    public String getDescription(){
        String desc = descriptionField.getDisplayString();
        return  desc.trim();
    }

    public void setDescription(String desc){
        descriptionField.setText(desc);
    }

    /**
     * Any exception, such as pageTitle not yet being bound, is sent to CrashReporter instead of
     * reaching the caller.
     */
    public void setPageTitleVisible(boolean visible){
        try {
            if(visible){
                pageTitle.setVisibility(View.VISIBLE);
            }else {
                pageTitle.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

    }

    public String getTags(){
        String tags = descriptionField.getFinalString();
        return tags.trim();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View theView = inflater.inflate(R.layout.record_description_tab, container, false);


        descriptionField = (SocialContactsCompletionView) theView.findViewById(R.id.desc_and_tags);
        pageTitle = (TextView) theView.findViewById(R.id.pageTitle);

        descriptionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                      @Override
                                                      public void onFocusChange(View v, boolean hasFocus) {
                                                          // Hides the keyboard only on focus loss, using the
                                                          // view's window token. Gaining focus leaves the
                                                          // keyboard to the system.
                                                          if (hasFocus == false && v!=null) {
                                                              InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                              imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                                          }
                                                      }
                                                  });


        return theView;
    }

}
