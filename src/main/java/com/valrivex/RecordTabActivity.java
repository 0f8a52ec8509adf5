/*
 * Shows the comments layout through BaseActivity, with no setup of its own beyond the base class.
 */
package com.valrivex;

import android.os.Bundle;

import com.valrivex.core.BaseActivity;

public class RecordTabActivity extends BaseActivity{
	@Override
	public int getLayoutXML() {
		return R.layout.comments_activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
}
