/*
 * Shows a dialog that asks the user for an email address and sends it to the server when Update is
 * pressed. Pressing Update shows a spinner, then a background thread checks that the input is
 * non-blank and well formed. It asks ServerApi.checkStatus whether the address is taken and then
 * posts it with ServerApi.postObject. Each outcome is reported on the UI thread through a field
 * error or a toast. showProgress and hideProgress share the loading flag and the progressDialog
 * field. Both post their UI work to the activity's main thread, so they can be called from either
 * thread.
 */
package com.valrivex;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.valrivex.api.ServerApi;
import com.valrivex.utils.ValriVexUtils;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsernameDialogFragment extends DialogFragment {
	/**
	 * Only assigned here; the Update handler compares it with "" to decide whether to fetch ids
	 * through AppHelper.
	 */
	@NotNull
	private String clientId = "";

	private HashMap formValues;
	/**
	 * True from showProgress until hideProgress runs; while it is set, showProgress creates no
	 * further dialog.
	 */
	private boolean loading;

	@Nullable
	private ProgressDialog progressDialog;

	@NotNull
	public final String getClientId() {
		return this.clientId;
	}

	// the given value is not kept
	public final void setClientId( @NotNull String clientId) {
	}

	// the given value is not kept
	public final void setSecretId( @NotNull String secretId) {
	}

	public final void setLoading(boolean loading) {
		this.loading = loading;
	}

	@Nullable
	public final ProgressDialog getProgressDialog() {
		return this.progressDialog;
	}

	public final void setProgressDialog(@Nullable ProgressDialog dialog) {
		this.progressDialog = dialog;
	}

	public final void hideProgress() {
		// With no activity attached nothing runs, including the reset of loading, so later
		// showProgress calls stay blocked.
		Activity activity = this.getActivity();
		if (activity != null) {
			activity.runOnUiThread((Runnable)(new Runnable() {
				@Override
				public final void run() {
					try {
						// Cleared before the dialog check, so showProgress is unblocked even when
						// no dialog was ever created.
						UsernameDialogFragment.this.setLoading(false);
						if (UsernameDialogFragment.this.getProgressDialog() == null) {
							return;
						}

						ProgressDialog dialog = UsernameDialogFragment.this.getProgressDialog();
						if (dialog != null) {
							// The dialog is cancelled only while it is showing. Any exception here
							// is printed and not rethrown.
							if (dialog.isShowing()) {
								dialog = UsernameDialogFragment.this.getProgressDialog();
								if (dialog != null) {
									dialog.cancel();
								} else {
									throw new NullPointerException();
								}
							}
						} else {
							throw new NullPointerException();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}));
		}

	}

	public final void showProgress() {
		// The flag is set on the calling thread before the UI work is posted, so a second call
		// made before the runnable runs already returns here.
		if(!this.loading){
			this.loading = true;
			Activity activity = this.getActivity();
			if (activity != null) {
				activity.runOnUiThread((Runnable) (new Runnable() {
					@Override
					public final void run() {
						try {
							// Each time, a new dialog replaces the reference in the field.
							UsernameDialogFragment.this.setProgressDialog(new ProgressDialog(UsernameDialogFragment.this.getActivity(), R.style.customProgressStyle));
							ProgressDialog dialog = UsernameDialogFragment.this.getProgressDialog();
							if (dialog != null) {
								// Neither the back key nor an outside touch can close the dialog,
								// so only hideProgress removes it.
								dialog.setCancelable(false);
								dialog = UsernameDialogFragment.this.getProgressDialog();
								if (dialog != null) {
									dialog.setCanceledOnTouchOutside(false);
									dialog = UsernameDialogFragment.this.getProgressDialog();
									if (dialog != null) {
										dialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
										dialog = UsernameDialogFragment.this.getProgressDialog();
										if (dialog != null) {
											dialog.show();
										} else {
											throw new NullPointerException();
										}
									} else {
										throw new NullPointerException();
									}
								} else {
									throw new NullPointerException();
								}
							} else {
								throw new NullPointerException();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}));
			}
		}

	}

	public void clearFormValues() {
		HashMap values = this.formValues;
		if (values != null) {
			values.clear();
		}

	}

	@Override
	public void onCreate( @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@Nullable
	public View onCreateView( @NotNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment, while container still supplies
		// layout parameters.
		final View view = inflater.inflate(R.layout.fullscreen_username_screen, container, false);
        if(getDialog() != null) {
            if (getDialog().getWindow() != null) {
                // getDialog is null when the fragment is embedded rather than shown as a dialog.
                // requestFeature only takes effect before the window content is set, which
                // DialogFragment does after onCreateView returns.
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // Disable standard Dialog frame and title
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
		TextView header = (TextView)view.findViewById(R.id.heading);
		final EditText email = (EditText) view.findViewById(R.id.email);
		Button update = (Button) view.findViewById(R.id.update);
		Button later = (Button) view.findViewById(R.id.later);
		final LinearLayout emailLayout = (LinearLayout) view.findViewById(R.id.emailLinearLayout);
		final TextInputLayout emailLayoutTo = (TextInputLayout) view.findViewById(R.id.emailTextInputLayout);

		 // The dialog is recorded as shown as soon as its view is built, whichever button is
		 // pressed later.
		 AppHelper.setEmailDialogShown(getActivity(), true);

		// Later closes the dialog without validating or sending anything.
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		// The spinner is shown on the UI thread first, then the checks and server calls run on a
		// new thread.
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Blank or whitespace-only input stops here. The format check and the
							// server calls below use the same trimmed text.
							if(email.getText().toString().trim().length() == 0){
								// Each rejection hides the spinner and sets the field error on the
								// UI thread, then returns before any server call.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideProgress();
										emailLayoutTo.setError("Email is a mandatory field.");
									}
								});

								return;
							}
							else if(!ValriVexUtils.isValidEmail(email.getText().toString().trim())){
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideProgress();
										emailLayoutTo.setError("Invalid Email");
									}
								});
								return;
							}

							// True means the address is already registered, so the dialog stays
							// open with an error.
							Boolean exists = ServerApi.checkStatus("Email", email.getText().toString().trim());
							if(exists) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideProgress();
										emailLayoutTo.setError("Email  already exists.");
									}
								});
								return;
							}
							showProgress();
	                        // The email is added only when its layout is visible; otherwise an
	                        // empty map is posted.
	                        HashMap<String,String> whereValues = new HashMap<>();
	                        if(emailLayout.getVisibility()==View.VISIBLE){
	                            getActivity().runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                    emailLayoutTo.setError(null);
	                                }
	                            });
	                            whereValues.put("email",email.getText().toString().trim());
	                        }
							if(getClientId().equals("")){
								setSecretId(AppHelper.getSecret(getActivity()));
								setClientId(AppHelper.getSavedCustomerId((Context) getActivity()));
							}

							// A null response leads to the generic error branch further down.
							final JSONObject response = ServerApi.postObject(whereValues);
	                        if(response!=null){
	                            // The comparison ignores case, so "False" also counts as a
	                            // failure. Any other status, such as "true", takes the success
	                            // branch.
	                            final String status ="false";
	                            if(response.getString("status").equalsIgnoreCase(status)){
	                                getActivity().runOnUiThread(new Runnable() {
	                                    @Override
	                                    public void run() {
											try {
												hideProgress();
												getDialog().dismiss();

												Toast.makeText(getActivity(), response.getString("message"), Toast.LENGTH_LONG).show();
											} catch (JSONException e) {
												// run() cannot throw checked exceptions, so a
												// missing message key is rethrown unchecked.
												throw new RuntimeException(e);
											}
	                                    }
	                                });
	                            }
	                            else{
	                                getActivity().runOnUiThread(new Runnable() {
	                                    @Override
	                                    public void run() {
											try {
												// The dialog is dismissed first, then the returned
												// email is saved and the message shown; the spinner
												// is hidden last.
												getDialog().dismiss();

												// response is never null on this path. The Email
												// field inside data is stored through
												// AppHelper.setEmail.
												AppHelper.setEmail(getActivity(), response!=null?response.getJSONObject("data").getString("Email"):null);
												Toast.makeText(getActivity(), response!=null?response.getString("message"):null, Toast.LENGTH_LONG).show();
												hideProgress();
											} catch (JSONException e) {
												throw new RuntimeException(e);
											}
	                                    }
	                                });
	                            }
	                        }
	                        else{
	                            // With no response the dialog closes with a fixed message instead
	                            // of a server one.
	                            getActivity().runOnUiThread(new Runnable() {
	                                @Override
	                                public void run() {
	                                    getDialog().dismiss();
	                                    Toast.makeText(getActivity(), "Oops, there was an unexpected error :/ \nPlease try again in a few minutes.", Toast.LENGTH_LONG).show();
										hideProgress();
	                                }
	                            });
	                        }
						} catch (JSONException e) {
							// A missing status key ends up here; the error is printed and the
							// spinner is hidden.
							e.printStackTrace();
							// This is called from the worker thread, which works because
							// hideProgress posts its own UI work.
							hideProgress();
						}
					}
				}).start();
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.clearFormValues();
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dlf = getDialog();
		// Unlike onCreateView, this assumes the fragment is shown as a dialog, since getDialog is
		// not null-checked. Both the back key and an outside touch close it.
		dlf.setCancelable(true);
		dlf.setCanceledOnTouchOutside(true);
		Window window = dlf.getWindow();
		// Done after super.onStart, which shows the dialog, so the size is applied to its live
		// window.
		window.setLayout(-1, -2); // MATCH_PARENT, WRAP_CONTENT
	}
}
