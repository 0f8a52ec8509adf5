/*
 * Wraps one POST endpoint, ApiUtils.baseUrl, in static helpers that share the Volley request queue
 * held by RequestManager. The calls in this class build their form fields with an ApiRequestParams
 * builder, and the string requests decode replies through ApiRequestParams.parseNetworkResponse;
 * the multipart requests read the raw bytes instead. There are three styles of call. Blocking
 * fetches wait in sendRequest for up to timeoutSeconds and return a parsed JSONArray, a JSONObject
 * or null. Thread wrappers hand that result to a JsonArrayCallback, and queued requests either
 * report a String to ResultCallback or drop the answer. Login, silent login, profile update and
 * config loading write session data through AppHelper and clear the session when they fail.
 */
package com.valrivex.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.valrivex.AppHelper;
import com.valrivex.JsonArrayCallback;
import com.valrivex.api.network.ApiClient;
import com.valrivex.core.ApplicationBase;
import com.valrivex.utils.ValriVexUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and no instance state, so every helper can be called without an object.
 * The static appContext and the shared request queue are all that the calls have in common.
 */
public class ServerApi {

    /**
     * Parses to 30. sendRequest uses it as the number of seconds to wait on its future. A blocking
     * fetch whose server has not answered by then returns null.
     */
    public static final int timeoutSeconds = Integer.parseInt("30");

    /**
     * In this class it serves only as a Log tag for the session-failure branches. The message is a
     * short marker such as "login1" or "SilentLogin2", which shows which branch ran.
     */
    public static String secretErrorTag = "Secret or UID error";
    /**
     * Given to callbacks, and returned by validateSecretAndUid, when a reply cannot be used or a
     * request fails. fetchCardsCallback uses it only for network errors other than timeouts and
     * lost connections.
     */
    public static String genericError = "Oops, there was an unexpected error :/ \nPlease try again in a few minutes.";
    /**
     * Returned by fetchCardsCallback when the config body is neither a usable array nor an object,
     * or when Volley reports a TimeoutError or NoConnectionError.
     */
    public static String timeoutMessage = "TimeOut";
    /**
     * Read once, when the class first loads, from the ApplicationBase singleton, so that instance
     * must exist before any ServerApi member is touched. The async listeners use it for their
     * AppHelper writes, so callers need not pass a Context.
     */
    static Context appContext = ApplicationBase.getInstance().getApplicationContext();

    /** The Retrofit service for the posts a screen builds itself; its getService() is that service. */
    public static final ApiClient.Holder instance = ApiClient.INSTANCE;

    /*
    ##################################################################
    Common Methods
    ##################################################################
     */
    public static String sendRequest(final Map<String, String> params) {
        // The future serves as both the success listener and the error listener. get() below
        // therefore returns the decoded body, or throws ExecutionException wrapping the
        // VolleyError.
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.POST, ApiUtils.baseUrl, future, future) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Turning the bytes into a String is delegated to ApiRequestParams, the same
                // decoder every StringRequest in this class uses.
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                // The caller's map is returned as it is. Volley reads it when it encodes the form
                // body on its network thread.
                return params;
            }
        };
        // The request must be queued before the wait. The queue's own threads then perform it
        // while this thread blocks in get().
        RequestManager.getInstance().getRequestQueue().add(request);
        try {
            // Blocks the calling thread for up to timeoutSeconds, so callers should run this off
            // the UI thread. For example, a reply that takes 35 seconds produces a
            // TimeoutException here and null for the caller, even though the server finishes the
            // work.
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Every failure kind is logged, reported to CrashReporter and turned into null. The
            // fetch methods then fail to parse the null and return null themselves.
            Log.e("ServerPost", "Retrieve cards api call interrupted.", e);
            CrashReporter.logException(e);
            return null;
        } catch (ExecutionException e) {
            // Holds the VolleyError passed to the future's error listener, for example an HTTP
            // error status or a connection that failed before the timeout.
            Log.e("ServerPost", "Retrieve cards api call failed.", e);
            CrashReporter.logException(e);
            return null;
        } catch (TimeoutException e) {
            Log.e("ServerPost", "Retrieve cards api call timed out.", e);
            CrashReporter.logException(e);
            return null;
        }
    }

    // Returns an error message and resets the session when the response lacks a secret or uid.
    public static String validateSecretAndUid(Context context, JSONObject data, String TAG) {
        // Null means the secret and uid look usable. The only non-null value this method sets is
        // genericError.
        String errorMessage = null;
        try {
            // The tests run left to right and stop at the first true one. getString and getInt are
            // reached only when the key exists and is not JSON null, and isNull is also true for a
            // missing key. Example: Uid "00" passes the isEmpty and equals("0") tests, but getInt
            // gives 0, so it is still rejected.
            if (data.isNull("Secret") ||
                    data.getString("Secret").isEmpty() ||
                    data.isNull("Uid") ||
                    data.getString("Uid").isEmpty() || data.getString("Uid").equals("0") || data.getInt("Uid") == 0)
            {
                errorMessage = ServerApi.genericError;
                Log.d(ServerApi.secretErrorTag, "CheckSecretAndUID");
                // A rejected reply ends the local session. The session is reset and the logged-in
                // flag set to 0, then the whole reply text is sent to the server's error log under
                // the caller's TAG.
                AppHelper.resetSession(context);
                AppHelper.setLoggedIn(context, 0);
                logErrorRequest(TAG, data.toString());
            }
        } catch (Exception e) { }
        // If an exception is raised while the condition is evaluated, the result stays null. If
        // one comes from the logout steps after the assignment, the result is still genericError.
        return errorMessage;
    }

    /**
     * Fire-and-forget: the log entry is only queued and the server's answer is dropped. Only a
     * failure while building the params or queueing reaches CrashReporter.
     */
    public static void logErrorRequest(String methodName, String msg) {
        try {
            sendRequestWithParams(ApiRequestParams.errorLogParams(methodName, msg));
        } catch (Exception ex) { CrashReporter.logException(ex); }
    }

    /**
     * Rereads the account with deviceParams and refreshes the stored profile fields. The callback
     * gets null on success, the server's message when it reports an error, or genericError.
     */
    public static void silentLogin(final ResultCallback callback) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // Null means success. The value reaches the callback at the end unless an
                        // early return sends the server's message.
                        String error = null;
                        try {
                            JSONObject data = new JSONObject(result);
                            // A non-null message from getErrorMessage goes straight to the
                            // callback, and no stored field changes.
                            error = ApiUtils.getErrorMessage(appContext, data);
                            if (error != null) {
                                callback.onResult(error);
                                return;
                            }
                            // Each getter throws if its key is missing or has the wrong type,
                            // which sends control to the catch. Setters that already ran keep the
                            // values they wrote, because this catch resets nothing.
                            AppHelper.setActivityBadgePending(data.getBoolean("NotificationInActivities"));
                            AppHelper.setEmail(appContext, data.getString("Email"));
                            AppHelper.setSignInMethod(data.getInt("RegisterType") + "");
                            AppHelper.setEmailVerified(appContext, data.getBoolean("emailValid"));
                            AppHelper.setProfilePicturePath(appContext, data.getString("ProfilePicturePath"));
                            // The full object is stored last, so it is saved only when every field
                            // above was read successfully.
                            AppHelper.setUserJson(data.toString());
                        } catch (Exception ex) {
                            // Unlike the network-error branch, a bad body only reports
                            // genericError and does not reset the session.
                            error = ServerApi.genericError;
                            Log.d(ServerApi.secretErrorTag, "SilentLogin");
                            CrashReporter.logException(ex);
                        }
                        callback.onResult(error);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure during silent login ends the local session before the
                        // callback runs. It also queues an error-log request carrying the Volley
                        // message.
                        AppHelper.resetSession(appContext);
                        AppHelper.setLoggedIn(appContext, 0);
                        logErrorRequest("silentLogin", error.getMessage());
                        CrashReporter.logException(error);
                        callback.onResult(ServerApi.genericError);
                        Log.d(ServerApi.secretErrorTag, "SilentLogin2");
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                // The form fields come from deviceParams, built when Volley encodes the body
                // rather than when silentLogin is called.
                return ApiRequestParams.deviceParams();
            }
        };
        // Returns at once. The callback runs later, from whichever listener Volley calls.
        RequestManager.getInstance().getRequestQueue().add(re);
    }
    /*
    ##################################################################
    Fetch Row Methods
    ##################################################################
    */
    public static JSONArray fetchArrayDefault() {
        // This is the pattern of every blocking array fetch below. It sends synchronously and
        // parses the body as a JSONArray. It returns null after reporting if sendRequest gave null
        // or the body is not an array, such as an error object.
        JSONArray customersArray = null;
        try {
            // preferencesParams takes no arguments, so the request depends only on what the
            // builder reads itself.
            String result = ServerApi.sendRequest(ApiRequestParams.preferencesParams());
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * Same blocking pattern, with summaryParams. Any failure, including a timeout, gives null.
     */
    public static JSONArray fetchArrayList() {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.summaryParams());
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * Same blocking pattern, with privacyParams. A reply that is a JSON object instead of an array
     * gives null.
     */
    public static JSONArray fetchArrayFlat() {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.privacyParams());
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * Same blocking pattern, with authParams. Callers get the whole array, or null on any failure.
     */
    public static JSONArray fetchCards() {
        JSONArray cardsArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.authParams());
            cardsArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return cardsArray;
    }

    /**
     * contact goes unchanged to lastRowParams. A null or non-array body gives null.
     */
    public static JSONArray fetchArray(String contact) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.lastRowParams(contact));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * id goes unchanged to lastIndexParams. The result is null unless the server answers with a
     * JSON array.
     */
    public static JSONArray fetchArrayById(String id) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.lastIndexParams(id));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * The Activity is passed to otpVerifyParams along with contact. The request itself still
     * blocks the calling thread for up to timeoutSeconds.
     */
    public static JSONArray fetchArrayForActivity(Activity activity, String contact) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.otpVerifyParams(activity, contact));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * username and password go into the form built by contactsParams. The result is null unless
     * the reply parses as a JSON array.
     */
    public static JSONArray fetchArrayWithPair(String username, String password) {
        JSONArray notificationsArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.contactsParams(username, password));
            notificationsArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return notificationsArray;
    }

    /**
     * Works like the other fetches, but on failure it tries to read the body as an error object
     * and shows its message in the tab activity's error dialog.
     */
    public static JSONArray fetchArrayOrShowError() {
        JSONArray customersArray = null;
        // Declared outside the try so the catch can reuse the raw body.
        String result = null;
        try {
            result = ServerApi.sendRequest(ApiRequestParams.overviewParams());
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            // Runs only after the array parse failed. If result is null or not an object, or there
            // is no tab activity to call, the inner catch prints the trace and no dialog appears.
            // The method still returns null.
            try {
                JSONObject customer = new JSONObject(result);
                AppHelper.getTabActivity().handleErrorDialog(ApiUtils.getErrorMessage(appContext, customer));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * name goes to twitterFriendsParams. Failures are reported and give null.
     */
    public static JSONArray fetchArrayByName(String name) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.twitterFriendsParams(name));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * fields and uid go, in that order, to followersParams.
     */
    public static JSONArray fetchArrayByNamePair(String fields, String uid) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.followersParams(fields, uid));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * force is passed as a String to discoverPageParams. A failed or non-array reply gives null.
     */
    public static JSONArray fetchArrayByKey(String force) {
        JSONArray array = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.discoverPageParams(force));
            array = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return array;
    }

    /**
     * key and from go, in that order, to followActionParams.
     */
    public static JSONArray fetchArrayByPair(String key, String from) {
        JSONArray array = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.followActionParams(key, from));
            array = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return array;
    }

    /**
     * handle and uid go, in that order, to followingParams.
     */
    public static JSONArray fetchArrayByHandlePair(String handle, String uid) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.followingParams(handle, uid));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * handle goes to listPageParams. Same null-on-failure rule as the fetches above.
     */
    public static JSONArray fetchArrayByHandle(String handle) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.listPageParams(handle));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * session and token go, in that order, to spkPageParams.
     */
    public static JSONArray fetchArrayByJoin(String session, String token) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.spkPageParams(session, token));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * identity and password go, in that order, to spkCommentsParams.
     */
    public static JSONArray fetchArrayByIdentity(String identity, String password) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.spkCommentsParams(identity, password));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * first and second go, in that order, to friendParams.
     */
    public static JSONArray fetchArrayByKeyPair(String first, String second) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.friendParams(first, second));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * kind goes to notificationsPageParams. A failed call or a non-array reply gives null.
     */
    public static JSONArray fetchArrayByKind(String kind) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.notificationsPageParams(kind));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * The string goes unchanged to pagedRowsParams.
     */
    public static JSONArray fetchArrayByString(String string) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.pagedRowsParams(string));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * The label goes unchanged to trendingPageParams.
     */
    public static JSONArray fetchArrayByLabel(String string) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.trendingPageParams(string));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * The token goes unchanged to facebookFriendsParams.
     */
    public static JSONArray fetchArrayByToken(String token) {
        JSONArray customersArray = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.facebookFriendsParams(token));
            customersArray = new JSONArray(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return customersArray;
    }

    /**
     * Runs the blocking fetch on a new thread, so the caller returns at once. The callback runs on
     * that worker thread, not the UI thread, and must move to the UI thread itself before touching
     * views.
     */
    public static void fetchArrayAsync(final JsonArrayCallback callback, final String session, final String token) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                JSONArray customersArray = null;
                try {
                    // customerListParams receives session and then token, the same order as this
                    // method's last two parameters.
                    result = ServerApi.sendRequest(ApiRequestParams.customerListParams(session, token));
                    customersArray = new JSONArray(result);
                    callback.onResult(customersArray);
                } catch (Exception e) {
                    try {
                        JSONObject customer = new JSONObject(result);
                        // If the body is a JSON object, the server's error message is stored with
                        // setLastErrorMessage, so it can be read after the null result arrives.
                        AppHelper.setLastErrorMessage(ApiUtils.getErrorMessage(appContext, customer));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Reached on any failure, whether or not a message was stored.
                    callback.onResult(null);
                }
            }
        });
        thread.start();
    }

    /**
     * Uses the same worker-thread pattern as fetchArrayAsync, with categoryListParams. Failures
     * store no error message, and the callback just gets null.
     */
    public static void fetchArrayAsyncSafe(final JsonArrayCallback callback, final String session, final String token) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                JSONArray customersArray = null;
                try {
                    result = ServerApi.sendRequest(ApiRequestParams.categoryListParams(session, token));
                    customersArray = new JSONArray(result);
                    callback.onResult(customersArray);
                } catch (Exception e) {
                    callback.onResult(null);
                }
            }
        });
        thread.start();
    }

    /**
     * The parameters come in the order session, then callback, which is the reverse of
     * fetchArrayAsync. spksIdParams receives the session.
     */
    public static void fetchArrayAsyncByString(final String session, final JsonArrayCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                JSONArray customersArray = null;
                try {
                    result = ServerApi.sendRequest(ApiRequestParams.spksIdParams(session));
                    customersArray = new JSONArray(result);
                    callback.onResult(customersArray);
                } catch (Exception e) {
                    try {
                        JSONObject customer = new JSONObject(result);
                        // As in fetchArrayAsync, an error object's message is stored before the
                        // null result is delivered.
                        AppHelper.setLastErrorMessage(ApiUtils.getErrorMessage(appContext, customer));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sends hashtagParams(key, from) on a new thread. The callback gets the array, or null on any
     * failure, on that thread, and no error message is stored.
     */
    public static void fetchArrayAsyncWithPair(final String key, final String from, final JsonArrayCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = ServerApi.sendRequest(ApiRequestParams.hashtagParams(key, from));
                    JSONArray ownersArray = new JSONArray(result);
                    callback.onResult(ownersArray);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Sends activityPageParams(key) on a new thread. The callback gets the array, or null, on that
     * worker thread.
     */
    public static void fetchArrayAsyncQuiet(final String key, final JsonArrayCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                JSONArray ownersArray = null;
                try {
                    result = ServerApi.sendRequest(ApiRequestParams.activityPageParams(key));
                    ownersArray = new JSONArray(result);
                    callback.onResult(ownersArray);
                } catch (Exception e) {
                    try {
                        JSONObject responseJson = new JSONObject(result);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
        thread.start();
    }


    /*
    ##################################################################
    Fetch Row Methods
    ##################################################################
    */
    public static JSONObject fetchObjectAtLocation(Double lat, Double lng) {
        // lat and lng are boxed Doubles passed straight to locationParams. The result is the body
        // as a JSONObject, or null.
        JSONObject address = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.locationParams(lat, lng));
            address = new JSONObject(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return address;
    }

    /**
     * Returns the first object of an array reply, or falls back to the body read as an object.
     */
    public static JSONObject fetchObjectByString(String string) {
        JSONObject addressObj = null;
        String result = null;
        try {
            result = ServerApi.sendRequest(ApiRequestParams.customerProfileParams(string));
            // A successful reply is a JSON array whose first element is returned. Any further
            // elements are ignored.
            addressObj = new JSONArray(result).getJSONObject(0);
        } catch (Exception e) {
            // If the body was not such an array, it is read as a single object, such as an error
            // reply, and returned in its place, so callers may get a different shape. Example:
            // "[]" fails at getJSONObject(0), then fails as an object, and gives null.
            if (result != null) {
                try {
                    addressObj = new JSONObject(result);
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
            CrashReporter.logException(e);
        }
        return addressObj;
    }

    /**
     * registrationParams builds the form from the Activity. A reply that is not a JSON object
     * gives null.
     */
    public static JSONObject fetchObjectForActivity(Activity activity) {
        JSONObject responseObj = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.registrationParams(activity));
            responseObj = new JSONObject(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return responseObj;
    }

    /**
     * Returns the first row of the array from fetchUserParams. An empty array, "[]", fails at
     * getJSONObject(0) and gives null.
     */
    public static JSONObject fetchFirstObject() {
        JSONObject responseObject = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.fetchUserParams());
            responseObject = new JSONArray(result).getJSONObject(0);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return responseObject;
    }

    /**
     * Returns the whole keyValueParams reply as an object. checkStatus sends the same request but
     * only reads Status.
     */
    public static JSONObject fetchObjectByPair(String field, String username) {
        JSONObject listObjectData = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.keyValueParams(field, username));
            listObjectData = new JSONObject(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return listObjectData;
    }

    public static Boolean checkStatus(String field, String username) {
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.keyValueParams(field, username));
            // True only when Status reads as the text "true" in any case, for example "True". A
            // missing Status, any other text, a null body or a timeout all give false, so false
            // does not tell a failed call from a negative answer.
            if (new JSONObject(result).getString("Status").equalsIgnoreCase("true")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            CrashReporter.logException(e);
            return false;
        }
    }

    /**
     * description and tokens go, in that order, to socialLoginParams. The reply must be a single
     * JSON object, or the result is null.
     */
    public static JSONObject fetchObjectByLabel(String description, String tokens) {
        JSONObject model = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.socialLoginParams(description, tokens));
            model = new JSONObject(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return model;
    }

    /**
     * The caller's map passes through mergeParams. The result is the reply as a JSONObject, or
     * null.
     */
    public static JSONObject postObject(HashMap<String, String> body) {
        JSONObject responseObj = null;
        try {
            String result = ServerApi.sendRequest(ApiRequestParams.mergeParams(body));
            responseObj = new JSONObject(result);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return responseObj;
    }

    /*
    ##################################################################
    Update Methods
    ##################################################################
    */

    public static void sendRequestByName(final String userName) {
        // Fire-and-forget: both listeners are empty, so the caller never learns about success,
        // server errors or network failures. The user name is passed to acceptFollowerParams when
        // Volley builds the body.
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // empty
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.acceptFollowerParams(userName);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Queued through sendRequestWithParams. The empty catch covers only failures while the params
     * are built or the request is queued, because the request runs later.
     */
    public static void sendRequestPair(final String first, final String second) {
        try {
            sendRequestWithParams(ApiRequestParams.reportSpkParams(first, second));
        } catch (Exception ex) {
        }
    }

    /**
     * notificationPlayerParams takes agreeToEula first and id second, the reverse of this method's
     * order.
     */
    public static void sendRequestAndSave(final String id, final String agreeToEula) {
        try {
            sendRequestWithParams(ApiRequestParams.notificationPlayerParams(agreeToEula, id));
            // The id is stored locally as soon as the request is queued, before the server answers
            // and whatever it says.
            AppHelper.setNotificationPlayerId(appContext, id);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }

    /**
     * Fire-and-forget. token, the int id and the coordinates, given as strings, go to
     * spkCustomerSourceParams, and the answer is dropped.
     */
    public static void likePost(final String token, final int id, final String lat, final String lng) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // nothing
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // nothing
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.spkCustomerSourceParams(token, id, lat, lng);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);

    }

    /**
     * Fire-and-forget. uuid goes to followCustomerParams, and the caller learns nothing of the
     * outcome.
     */
    public static void sendRequestByMark(final String uuid) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // empty
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.followCustomerParams(uuid);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Fire-and-forget. The four values go in order to spkCustomerActionParams, and the answer is
     * dropped.
     */
    public static void unlikePost(final String value1, final int value2, final String value3, final String value4) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // nothing
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // nothing
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.spkCustomerActionParams(value1, value2, value3, value4);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Fire-and-forget. userName goes to unfollowCustomerParams.
     */
    public static void sendRequestById(final String userName) {

        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // nothing
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // nothing
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.unfollowCustomerParams(userName);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Fire-and-forget. uuid goes to rejectFollowerParams.
     */
    public static void sendRequestByPath(final String uuid) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // nothing
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // nothing
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.rejectFollowerParams(uuid);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    public static void sendRequestWithInt(final String secret, final int uid) {
        // There is no try here, so an exception while blockCustomerParams builds the map reaches
        // the caller.
        sendRequestWithParams(ApiRequestParams.blockCustomerParams(secret, uid));
    }

    public static void sendRequestWithMixedArgs(final String first, final String second, final int value, final String third) {
        // Like sendRequestWithInt, this has no catch, so an exception from deleteCommentParams
        // propagates.
        sendRequestWithParams(ApiRequestParams.deleteCommentParams(first, second, value, third));
    }

    /**
     * The four values go in order to spkShareParams. Exceptions while building or queueing are
     * silently dropped.
     */
    public static void sendRequestWithThreeInts(final String elementValue, final int idg1, final int value1, final int value2) {
        try {
            sendRequestWithParams(ApiRequestParams.spkShareParams(elementValue, idg1, value1, value2));
        } catch (Exception ex) {
        }
    }

    /**
     * The four values go in order to spkSourceParams. Exceptions while building or queueing are
     * dropped.
     */
    public static void sendRequestWithIntAndStrings(final String key, final int identifier, final String error, final String comments) {
        try {
            sendRequestWithParams(ApiRequestParams.spkSourceParams(key, identifier, error, comments));
        } catch (Exception ex) {
        }
    }

    /**
     * Fire-and-forget. flag and status go to notificationStatusParams, and the server's answer is
     * ignored.
     */
    public static void setPushNotification(final int flag, final boolean status) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // Empty
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Empty
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.notificationStatusParams(flag, status);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * An exception while building or queueing is only printed, not sent to CrashReporter.
     */
    public static void sendRequestByCode(final int uidFollowing) {
        try {
            sendRequestWithParams(ApiRequestParams.valueParams(uidFollowing));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fire-and-forget. The four strings go in order to commentParams.
     */
    public static void sendRequestWithFourStrings(final String vKey, final String vAction, final String vItemIpod, final String vEvent) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // empty
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.commentParams(vKey, vAction, vItemIpod, vEvent);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Fire-and-forget. The seven values go in order to spkUpdateParams, and nothing is reported
     * back.
     */
    public static void sendRequestWithSevenArgs(final String p1, final String p2, final String p3, final String p4, final int p5, final int p6, final int p7) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // empty
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.spkUpdateParams(p1, p2, p3, p4, p5, p6, p7);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /*
    ##################################################################
    Fetch callback Methods
    ##################################################################
    */
    public static void fetchBackgroundCallback(final ServerApi.ResultCallback callback) {
        // Runs the blocking home request on a new thread. It passes the raw body, or null on
        // failure, to the callback on that thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    result = ServerApi.sendRequest(ApiRequestParams.homeParams());
                    callback.onResult(result);
                } catch (Exception ex) {
                    // If homeParams throws before any request is sent, result is still null and
                    // the callback gets null.
                    callback.onResult(result);
                }
            }
        });
        thread.start();
    }

    /**
     * Uploads an optional file with accountParams. The callback gets the raw reply text on
     * success.
     */
    public static void uploadFileOnly(final String path, final ServerApi.ResultCallback callback) {
        Request<NetworkResponse> re = new MultipartRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The bytes are decoded with the platform default charset, which is UTF-8
                        // on Android. The text goes unparsed to the callback.
                        String result = new String(response.data);
                        callback.onResult(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.accountParams();
            }

            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParams() {
                // A file part is added only when path names an existing, non-empty file. Otherwise
                // the request carries only the text fields.
                Map<String, MultipartRequest.FilePart> params = new HashMap<>();
                File imageFile = new File(path);
                if(imageFile.exists() && imageFile.length() > 0) {
                    // The whole file is read into memory and sent under the field name "file",
                    // with its own file name.
                    params.put("file", new MultipartRequest.FilePart(imageFile.getName(), ValriVexUtils.readFileBytes(imageFile)));
                }
                return params;
            }
        };
        // The upload gets a 60000 ms socket timeout instead of Volley's default, keeping the
        // default retry count and backoff multiplier.
        re.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Same upload as uploadFileOnly, but the text fields come from spksStatusParams(key).
     */
    public static void uploadFileWithCallback(final String key, final String path, final ServerApi.ResultCallback callback) {
        Request<NetworkResponse> re = new MultipartRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String result = new String(response.data);
                        callback.onResult(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.spksStatusParams(key);
            }

            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParams() {
                Map<String, MultipartRequest.FilePart> params = new HashMap<>();
                File imageFile = new File(path);
                if(imageFile.exists() && imageFile.length() > 0) {
                    params.put("file", new MultipartRequest.FilePart(imageFile.getName(), ValriVexUtils.readFileBytes(imageFile)));
                }
                return params;
            }
        };
        re.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Same upload again, with spkTimeLocationParams(key, lat, lng) as the text fields and the same
     * 60-second timeout.
     */
    public static void uploadFileWithLocation(final String key, final double lat, final double lng, final String path, final ServerApi.ResultCallback callback) {
        Request<NetworkResponse> re = new MultipartRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String result = new String(response.data);
                        callback.onResult(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.spkTimeLocationParams(key, lat, lng);
            }

            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParams() {
                Map<String, MultipartRequest.FilePart> params = new HashMap<>();
                File imageFile = new File(path);
                if(imageFile.exists() && imageFile.length() > 0) {
                    params.put("file", new MultipartRequest.FilePart(imageFile.getName(), ValriVexUtils.readFileBytes(imageFile)));
                }
                return params;
            }
        };
        re.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * The callback gets the raw body on success. On failure it gets the VolleyError message
     * instead, so both cases arrive as the same String type.
     */
    public static void fetchWithCoordinates(final String key, final String value, final double lat, final double lng, final ServerApi.ResultCallback callback) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String respone) {
                        callback.onResult(respone);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(error.getMessage());
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                // key, value and the coordinates go in order to repostParams.
                return ApiRequestParams.repostParams(key, value, lat, lng);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Loads the config. The callback gets null when the first row was stored, a server message, or
     * timeoutMessage or genericError.
     */
    public static void fetchCardsCallback(final ServerApi.ResultCallback callback) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        String error = null;
                        try {
                            // The reply is expected to be a JSON array whose first row holds
                            // either an error or the config.
                            JSONObject data = new JSONArray(result).getJSONObject(0);
                            error = ApiUtils.getErrorMessage(appContext, data);
                            if (error != null) {
                                callback.onResult(error);
                                return;
                            }
                            // The first row is stored only after the error check, so an error row
                            // is not saved as the profile.
                            AppHelper.setConfigJson(data.toString());
                        } catch (JSONException ex) {
                            try {
                                // A reply that is an object rather than an array is treated as an
                                // error reply. Its message, or null if getErrorMessage finds none,
                                // goes to the callback.
                                JSONObject erroJson = new JSONObject(result);
                                error = ApiUtils.getErrorMessage(appContext, erroJson);
                                callback.onResult(error);
                                return;
                            } catch (Exception exc) {
                                CrashReporter.logException(ex);
                            }
                            // Reached when the body is neither an array nor an object. Callers see
                            // the same text they would get for an unreachable server.
                            error = ServerApi.timeoutMessage;
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                            // Any other failure, such as an empty array or a throwing setter, also
                            // ends as timeoutMessage.
                            error = ServerApi.timeoutMessage;
                        }
                        callback.onResult(error);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure clears the session, as in login. A server that
                        // cannot be reached or does not answer in time is told as timeoutMessage.
                        AppHelper.resetSession(appContext);
                        AppHelper.setLoggedIn(appContext, 0);
                        CrashReporter.logException(error);
                        callback.onResult(error instanceof TimeoutError || error instanceof NoConnectionError ? ServerApi.timeoutMessage : ServerApi.genericError);
                        Log.d(ServerApi.secretErrorTag, error.toString());
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.configParams();
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * The shared fire-and-forget sender used by logErrorRequest and the short update helpers.
     * Volley reads the map when it encodes the body, and the answer is dropped.
     */
    public static void sendRequestWithParams(final Map<String, String> params) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // empty
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Only notifies the server. Nothing stored locally is cleared here, so callers must end the
     * local session themselves.
     */
    public static void logout() {
        // Built now, while the session that is ending is still stored.
        final Map<String, String> params = ApiRequestParams.sessionParams();
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // empty
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // empty
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    public static void fetchWithUrlCallback(final String url, final ServerApi.ResultCallback callback) {
        // This is sent as multipart with no file parts; only the text params from
        // updateEmailParams go up.
        MultipartRequest re = new MultipartRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String error = null;
                        try {
                            // Null means the server reported no error. Nothing else in the reply
                            // is used.
                            String data = new String(response.data);
                            JSONObject result = new JSONObject(data);
                            error = ApiUtils.getErrorMessage(appContext, result);
                            if(error != null) {
                                callback.onResult(error);
                                return;
                            }
                        } catch (Exception ex) {
                            // A body that is not a JSON object is reported as genericError.
                            error = ServerApi.genericError;
                            CrashReporter.logException(ex);
                        }
                        callback.onResult(error);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures leave the session in place and report genericError.
                        CrashReporter.logException(error);
                        callback.onResult(ServerApi.genericError);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.updateEmailParams(url);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * label and from go to spkTypeParams. The callback gets the raw body, or the VolleyError
     * message on failure.
     */
    public static void fetchWithIntCallback(final String label, final int from, final ServerApi.ResultCallback callback) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String respone) {
                        callback.onResult(respone);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(error.getMessage());
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.spkTypeParams(label, from);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Multipart with no file parts, carrying only the updatePasswordParams fields. The callback
     * gets null on success, the server's message, or genericError.
     */
    public static void fetchWithLocationCallback(final String url, final ServerApi.ResultCallback callback) {
        MultipartRequest re = new MultipartRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String error = null;
                        try {
                            String result = new String(response.data);
                            JSONObject data = new JSONObject(result);
                            error = ApiUtils.getErrorMessage(appContext, data);
                            if (error != null) {
                                callback.onResult(error);
                                return;
                            }
                        } catch (Exception ex) {
                            error = ServerApi.genericError;
                            CrashReporter.logException(ex);
                        }
                        callback.onResult(error);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CrashReporter.logException(error);
                        callback.onResult(ServerApi.genericError);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // The argument named url is passed straight to updatePasswordParams as its only
                // input.
                return ApiRequestParams.updatePasswordParams(url);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    public static void fetchWithStringCallback(final String url, final ServerApi.ResultCallback callback) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String respone) {
                        // A null body returns here without calling the callback, so the caller
                        // gets no result at all.
                        if(respone == null)
                            return;

                        String error = null;
                        try {
                            JSONObject result = new JSONObject(respone);
                            // A body that is not a JSON object is reported as genericError.
                            error = ApiUtils.getErrorMessage(appContext, result);
                        } catch (Exception ex) {
                            error = ServerApi.genericError;
                        }
                        // Null means the server reported no error for the emailParams request.
                        callback.onResult(error);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures pass the VolleyError message, which can be null.
                        callback.onResult(error.getMessage());
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.emailParams(url);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Sends countersParams. The callback gets the raw body, or the VolleyError message on failure.
     */
    public static void fetchPopular(final ServerApi.ResultCallback callback) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String respone) {
                        callback.onResult(respone);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(error.getMessage());
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.countersParams();
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * Sends customerStatusParams. Success and failure both reach the callback as Strings, the body
     * or the error message.
     */
    public static void fetchWithDefaultCallback(final ServerApi.ResultCallback callback) {
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String respone) {
                        callback.onResult(respone);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(error.getMessage());
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.customerStatusParams();
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /*
    ##################################################################
    Update callback Methods
    ##################################################################
    */
    public static void updateProfile(final String name, final String email, final String address, final String city, final String country, final String profilePicturePath, final String gender, final String dob, final ServerApi.ResultCallback callback) {
        // Sends a multipart profile update with an optional picture. On success only the new
        // Secret from the reply is stored, and the callback gets null.
        Request<NetworkResponse> re = new MultipartRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String error = null;
                        try {
                            String result = new String(response.data);
                            JSONObject data = new JSONObject(result);
                            error = ApiUtils.getErrorMessage(appContext, data);
                            if (error != null) {
                                callback.onResult(error);
                                return;
                            }
                            // The reply must carry a usable Secret and Uid. If it does not,
                            // validateSecretAndUid has already reset the session and logged the
                            // reply.
                            error = validateSecretAndUid(appContext, data, "UpdateProfileSettings");
                            if (error != null) {
                                callback.onResult(error);
                                return;
                            }
                            AppHelper.setSecret(appContext, data.getString("Secret"));
                        } catch (Exception ex) {
                            // A body that is not JSON, or lacks Secret, ends the local session
                            // just as a network failure does.
                            error = ServerApi.genericError;
                            Log.d(ServerApi.secretErrorTag , "UpdateProfile1");
                            AppHelper.resetSession(appContext);
                            AppHelper.setLoggedIn(appContext, 0);
                            logErrorRequest("UpdateProfileSettings", ex.getMessage());
                            CrashReporter.logException(ex);
                        }
                        callback.onResult(error);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppHelper.resetSession(appContext);
                        AppHelper.setLoggedIn(appContext, 0);
                        logErrorRequest("UpdateProfileSettings", error.getMessage());
                        CrashReporter.logException(error);
                        callback.onResult(ServerApi.genericError);
                        Log.d(ServerApi.secretErrorTag , "UpdateProfile2");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // A non-empty profilePicturePath adds the userProfilePicture flag and, when the
                // file exists and is non-empty, the file part.
                return ApiRequestParams.signUpParams(name, email, address, city, country, gender, profilePicturePath, dob);
            }

            @Override
            protected Map<String, MultipartRequest.FilePart> getFileParams() {
                Map<String, MultipartRequest.FilePart> params = new HashMap<>();
                // profilePicturePath is used twice, once passed to signUpParams and once opened
                // here. An empty or missing path adds no file part.
                File imageFile = new File(profilePicturePath);
                if (imageFile.exists() && imageFile.length() > 0) {
                    params.put("file", new MultipartRequest.FilePart(imageFile.getName(), ValriVexUtils.readFileBytes(imageFile)));
                }
                return params;
            }
        };
        // The profile upload shares the 60-second socket timeout used by the file uploads.
        re.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    public static void login(final String criteria, final String identity, final ServerApi.ResultCallback callback) {
        // The callback gets null on success, the server's message, or genericError. Session fields
        // are written only after both checks below pass.
        StringRequest re = new StringRequest(Request.Method.POST, ApiUtils.baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        String error = null;
                        try {
                            JSONObject data = new JSONObject(result);
                            error = ApiUtils.getErrorMessage(appContext, data);
                            if (error != null) {
                                callback.onResult(error);
                                return;
                            }
                            // Runs after the server error check, so a reply with an error message
                            // is never logged as a bad secret.
                            error = validateSecretAndUid(appContext, data, "login");
                            if (error != null) {
                                callback.onResult(error);
                                return;
                            }
                            // The setters run in order. A missing field such as Nickname throws
                            // into the catch after the earlier values were already written, and
                            // the catch then resets the session.
                            AppHelper.setSecret(appContext, data.getString("Secret"));
                            AppHelper.setSavedCustomerId(appContext, data.getString("Uid"));
                            AppHelper.setEmail(appContext, data.getString("Email"));
                            AppHelper.setActivityBadgePending(data.getBoolean("NotificationInActivities"));
                            // Each login resets the stored push registration id to "-1".
                            AppHelper.setNotificationPlayerId(appContext, "-1");
                            AppHelper.setProfilePicturePath(appContext, data.getString("ProfilePicturePath"));
                            AppHelper.setSignInMethod(data.getInt("RegisterType") + "");
                            AppHelper.setEmailVerified(appContext, data.getBoolean("emailValid"));
                            // The raw reply text is kept whole, alongside the individual fields.
                            AppHelper.setLoginJson(result);
                            // the name that invites give, as the other sign-ins keep it
                            AppHelper.setNickname(data.getString("Nickname"));
                        } catch (Exception ex) {
                            error = ServerApi.genericError;
                            Log.d(ServerApi.secretErrorTag , "login1 ");
                            AppHelper.resetSession(appContext);
                            AppHelper.setLoggedIn(appContext, 0);
                            logErrorRequest("login", ex.getMessage());
                            CrashReporter.logException(ex);
                        }
                        callback.onResult(error);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure ends the session the same way a bad body does, and
                        // queues an error-log request.
                        AppHelper.resetSession(appContext);
                        AppHelper.setLoggedIn(appContext, 0);
                        logErrorRequest("login", error.getMessage());
                        CrashReporter.logException(error);
                        callback.onResult(ServerApi.genericError);
                        Log.d(ServerApi.secretErrorTag , "login2 ");
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return ApiRequestParams.parseNetworkResponse(response);
            }

            @Override
            protected Map<String, String> getParams() {
                return ApiRequestParams.loginParams(criteria, identity);
            }
        };
        RequestManager.getInstance().getRequestQueue().add(re);
    }

    /**
     * A single String result used by every callback method here. Depending on the method it
     * carries a raw body, an error message where null means success, or a VolleyError message.
     */
    public interface ResultCallback {
        void onResult(String result);
    }
}
