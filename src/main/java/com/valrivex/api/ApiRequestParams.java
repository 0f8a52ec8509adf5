/*
 * Turns each server call into a flat map of string form fields, tagged with a func constant taken
 * from the statically imported ApiFunctions and filled with credentials and device details read
 * from AppHelper. The class has no instance state, and its one shared value is the static
 * application Context, which is captured once when the class loads. Most public builders start
 * from the same three keys and then merge the private deviceInfoParams helper. Others put those
 * device keys themselves, sometimes with deviceID or deviceVersion added, or leave out secret and
 * uid. parseNetworkResponse is the only method on the response side: it decodes a Volley
 * NetworkResponse body into a String.
 */
package com.valrivex.api;

import android.app.Activity;
import android.content.Context;

import com.valrivex.AppHelper;
import com.valrivex.core.ApplicationBase;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import static com.valrivex.api.ApiFunctions.*;

/**
 * Builds the form parameters for each api-function. Every method returns a new HashMap, so a
 * caller may add to or change it without affecting other requests. Every value is read from
 * AppHelper at call time, so a changed preference shows up in the next request built. Most
 * builders send func, secret and uid plus the four keys of deviceInfoParams; the ones that deviate
 * are noted where they do. A HashMap keeps no order, so the order of put calls only matters when
 * the same key is put twice.
 */
public class ApiRequestParams {
    /**
     * This is set in the static initialiser, so ApplicationBase.getInstance() must already return
     * a live instance the first time any member of this class is used, or class loading fails. The
     * field is package-private and not final, so other code in com.valrivex.api can replace it.
     * Every AppHelper lookup below that takes a Context reads it at call time, so a new value is
     * used by the next builder call.
     */
    static Context appContext = ApplicationBase.getInstance().getApplicationContext();

    /**
     * Parses the api-response into a string using the charset from its headers.
     *
     * @param response the raw response
     * @return the parsed response, or an error response if parsing fails
     */
    public static Response<String> parseNetworkResponse(NetworkResponse response) {
        // Whichever catch runs assigns this, and both wrap the exception the same way. Any failure
        // while decoding or reading headers therefore ends as Response.error rather than an
        // exception thrown back into Volley's worker.
        ParseError error;
        try {
            // parseCharset takes the charset parameter of the Content-Type header and falls back
            // to Volley's default when there is none. For example, "application/json;
            // charset=utf-8" makes the body bytes decode as UTF-8. parseCacheHeaders builds the
            // cache entry that Volley stores with the result.
            return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers)), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Raised by the String constructor when the header names a charset that this runtime
            // does not support.
            error = new ParseError(e);
        } catch (Exception e) {
            // Covers anything else thrown during decoding, such as a missing body array or missing
            // headers, so that no exception escapes this method.
            error = new ParseError(e);
        }
        // Reached only after one of the catches has set error, because the try block returns on
        // success.
        return Response.error(error);
    }

    /**
     * Authorisation details for the api-requests.
     *
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> authParams() {
        // Despite its general name, this builder sends GetCategoryList as func and adds nothing
        // beyond the common keys. The result therefore has seven entries: func, secret, uid,
        // deviceType, osVersion, valriVexAppVersion and os_ID.
        Map<String, String> params = new HashMap<>();
        params.put("func", GetCategoryList);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        // None of the four merged device keys clashes with func, secret or uid, so doing the
        // putAll after those three puts overwrites nothing.
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * Attaches the customer's location to the api-request.
     *
     * @param latitude  lat of the location
     * @param longitude long of the location
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> locationParams(double latitude, double longitude) {
        // This builder does not merge deviceInfoParams. Of the four device keys it sends only
        // os_ID, so deviceType, osVersion and valriVexAppVersion are absent from this request.
        Map<String, String> params = new HashMap<>();
        params.put("func", InsertCustomerLatLong);
        params.put("os_ID", AppHelper.getOsId());
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        // String.valueOf(double) uses Java's shortest decimal form and switches to exponent
        // notation below 0.001. For example, 51.5 becomes "51.5", but 0.0005 becomes "5.0E-4",
        // which is what the server receives.
        params.put("Latitude", String.valueOf(latitude));
        params.put("Longitude", String.valueOf(longitude));
        return params;
    }

    /**
     * Jump-start request carrying the given value.
     *
     * @param value value to send
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> valueParams(int value) {
        // The int is sent as plain decimal text, for example -3 becomes "-3". The key is the
        // capitalised "Value", and keys are case-sensitive.
        Map<String, String> params = new HashMap<>();
        params.put("func", InsertJumpStart);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("Value", String.valueOf(value));
        return params;
    }

    /**
     * Alters the notification-status.
     *
     * @param id     id of the notification-type to be altered
     * @param status new-status of the notification
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> notificationStatusParams(int id, boolean status) {
        // Boolean.toString sends the words "true" or "false", not 1 or 0. Integer.toString(7)
        // sends "7".
        Map<String, String> params = new HashMap<>();
        params.put("func", UpdateCustomerPushNotifications);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("notificationType_ID", Integer.toString(id));
        params.put("status", Boolean.toString(status));
        return params;
    }

    /**
     * @param activity {@link Activity}
     * @return {@link Map<String, String>}
     * @see #authParams() #deviceInfoParams()
     */
    public static Map<String, String> registrationParams(Activity activity) {
        // The four device keys are put directly here instead of merged, and deviceVersion,
        // RegisterType, email and deviceID are added for eleven keys in all. Only the email lookup
        // reads the Activity argument; every other lookup uses the shared application context.
        Map<String, String> params = new HashMap<>();
        params.put("func", ResendOTP);
        params.put("secret", AppHelper.getSecret(appContext));
        // deviceVersion comes from getDeviceModel, while deviceType comes from the separate
        // getDeviceModelFull. The two keys are filled by different helpers and need not match.
        params.put("deviceVersion", AppHelper.getDeviceModel(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext));
        params.put("osVersion", AppHelper.getOsRelease(appContext));
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        params.put("RegisterType", AppHelper.getSignInMethod());
        params.put("email", AppHelper.getEmail(activity));
        params.put("deviceID", AppHelper.getAndroidId());
        return params;
    }

    /**
     * @param activity {@link Activity}
     * @param otpCode  one-time-password code
     * @return {@link Map<String, String>}
     * @see #authParams() #deviceInfoParams()
     */
    public static Map<String, String> otpVerifyParams(Activity activity, String otpCode) {
        // The device keys are put inline, and deviceID is added, in place of a deviceInfoParams
        // merge. Each key is put once, so the unusual order of the puts has no effect on the
        // resulting map.
        Map<String, String> params = new HashMap<>();
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext));
        params.put("osVersion", AppHelper.getOsRelease(appContext));
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("func", CheckUpdateOTP);
        // otpCode goes in exactly as passed, with no trimming or checks. A HashMap accepts a null
        // value, so a null code still yields a map.
        params.put("OTPCode", otpCode);
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("deviceID", AppHelper.getAndroidId());
        return params;
    }

    /**
     * @param lastRowId the latest row id in the linear-page
     * @return {@link Map<String, String>}
     * @see #authParams() #deviceInfoParams()
     */
    public static Map<String, String> lastRowParams(String lastRowId) {
        // Keys are case-sensitive, and this builder uses LastRowID while most other pagers use
        // lastIndex or LastIndex. Each spelling is a distinct form field. numOfRows is read from
        // the stored rows-per-request value on every call.
        Map<String, String> params = new HashMap<>();
        params.put("func", GetCustomerActivitiesCircles);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("LastRowID", lastRowId);
        return params;
    }

    /**
     * @param spkTimeSec spk time in seconds
     * @param latitude   location-latitude
     * @param longitude  location-longitude
     * @return {@link Map<String, String>}
     * @see #authParams() #deviceInfoParams()
     */
    public static Map<String, String> spkTimeLocationParams(String spkTimeSec, double latitude, double longitude) {
        // spkTimeSec is passed through as the caller's string. The coordinate keys here are
        // locationLat and locationLong, which differ from the keys used by locationParams and
        // repostParams.
        Map<String, String> params = new HashMap<>();
        params.put("func", InsertHiddenSpk);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spkTimeSec", spkTimeSec);
        params.put("locationLat", String.valueOf(latitude));
        params.put("locationLong", String.valueOf(longitude));
        return params;
    }

    /**
     * Blocks or unblocks another customer.
     *
     * @param otherCustomerId id of the customer to be blocked
     * @param status          block action
     * @return {@link Map<String, String>}
     * @see #authParams() #deviceInfoParams()
     */
    public static Map<String, String> blockCustomerParams(String otherCustomerId, int status) {
        // The int status is sent under the key "action" as decimal text, so a status of 1 becomes
        // "1".
        Map<String, String> params = new HashMap<>();
        params.put("func", BlockCustomer);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("blockedCustomer_ID", otherCustomerId);
        params.put("action", String.valueOf(status));
        return params;
    }

    /**
     * Shares a spk.
     *
     * @param spkId                    id-spk
     * @param socialShareType          type of social share
     * @param spkType                  type of spk
     * @param customerIdFromWhichShare customer-id sent with the share
     * @return {@link Map<String, String>}
     * @see #authParams() #deviceInfoParams()
     */
    public static Map<String, String> spkShareParams(String spkId, int socialShareType, int spkType, int customerIdFromWhichShare) {
        // Three of the four arguments are ints converted with String.valueOf. spkId is already a
        // String and goes in unchanged under spks_ID, with an s, unlike the spk_ID key used by
        // comment and report builders.
        Map<String, String> params = new HashMap<>();
        params.put("func", UpdateShareSpk);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spks_ID", spkId);
        params.put("shareType_ID", String.valueOf(socialShareType));
        params.put("spkType_ID", String.valueOf(spkType));
        params.put("customer_ID", String.valueOf(customerIdFromWhichShare));
        return params;
    }

    /**
     * @param spkId               spk id
     * @param spkType             type of spk
     * @param deletionTimeSeconds spk time in seconds
     * @param deletionSource      deletion-source
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> spkSourceParams(String spkId, int spkType, String deletionTimeSeconds, String deletionSource) {
        // The deletion time is sent under spkTimeSec, which is the same key spkTimeLocationParams
        // uses. The source string is sent as given.
        Map<String, String> params = new HashMap<>();
        params.put("func", DeleteSpk);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spks_ID", spkId);
        params.put("spkType_ID", String.valueOf(spkType));
        params.put("spkTimeSec", deletionTimeSeconds);
        params.put("source", deletionSource);
        return params;
    }

    /**
     * Fetches a page of the customer's spks.
     *
     * @param customerId target customer-id
     * @param lastRowId  the latest row id in the linear-page
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> customerListParams(String customerId, String lastRowId) {
        // The lastRowId argument is sent under lastIndex, not LastRowID. Reuse of the value across
        // builders does not carry its key with it.
        Map<String, String> params = new HashMap<>();
        params.put("func", GetCustomerSpks_v2);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("customer_ID", customerId);
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastRowId);
        return params;
    }

    /**
     * Reposts the base {@code SPK} at the given location.
     *
     * @param baseSpk        base spk-id
     * @param descriptionTag description or/and tags for the published repost
     * @param latitude       lat of the location
     * @param longitude      long of the location
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> repostParams(String baseSpk, String descriptionTag, double latitude, double longitude) {
        // Same coordinate conversion as locationParams, so small values such as 0.0001 reach the
        // server as "1.0E-4". descriptionTag is sent as one string.
        Map<String, String> params = new HashMap<>();
        params.put("func", RepostSpk);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("BaseSpk", baseSpk);
        params.put("RepostDescriptionAndTags", descriptionTag);
        params.put("RepostLocationLat", String.valueOf(latitude));
        params.put("RepostLocationLong", String.valueOf(longitude));
        return params;
    }

    /**
     * Deletes a spk comment.
     *
     * @param spkId                  spk id
     * @param commentId              comment id posted to the spk
     * @param commentDeletionType    type of deletion
     * @param commentOwnerCustomerId customer-id who owns the comment
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> deleteCommentParams(String spkId, String commentId, int commentDeletionType, String commentOwnerCustomerId) {
        // Three string arguments pass through unchanged. Only commentDeletionType is converted,
        // for example 2 becomes "2".
        Map<String, String> params = new HashMap<>();
        params.put("func", DeleteCommentSpk);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spk_ID", spkId);
        params.put("spkComment_ID", commentId);
        params.put("deletionType", String.valueOf(commentDeletionType));
        params.put("commentOwnerCustomerID", commentOwnerCustomerId);
        return params;
    }

    /**
     * Attaches a text comment with the necessary parameters.
     *
     * @param commentFormat   comment text
     * @param spkId           id-spk
     * @param spkTypeId       spk-type-id
     * @param ownerCustomerId commented target customer-id
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> commentParams(String commentFormat, String spkId, String spkTypeId, String ownerCustomerId) {
        // spkTypeId arrives here as a String and is not converted, unlike the int spk type taken
        // by most other builders.
        Map<String, String> params = new HashMap<>();
        params.put("func", InsertCommentSpk_v2);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spk_ID", spkId);
        params.put("spkType_ID", spkTypeId);
        params.put("customer_ID", ownerCustomerId);
        params.put("comment", commentFormat);
        // commentType is fixed to "Text"; this builder never sends any other comment type.
        params.put("commentType", "Text");
        return params;
    }

    /**
     * Updates the spks for the necessary changes.
     *
     * @param spkId              to be updated
     * @param type               type of spk
     * @param spkTextFormat      spk description and tags
     * @param spkCreationTime    spk time in seconds
     * @param spkLifetime        life-time of the spk
     * @param lastUsedPostPower  average post power of the spk
     * @param powerColorSpectrum effect-type id
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> spkUpdateParams(String spkId, String type, String spkTextFormat, String spkCreationTime, int spkLifetime, int lastUsedPostPower, int powerColorSpectrum) {
        // The creation time uses the key SpkTimeSec with a capital S, which is distinct from
        // spkTimeSec in the delete and hidden-spk builders. The three ints are converted to
        // decimal text.
        Map<String, String> params = new HashMap<>();
        params.put("func", UpdateShowSpk_v3);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spks_ID", spkId);
        params.put("spkType_ID", type);
        params.put("spkDescriptionAndTags", spkTextFormat);
        params.put("SpkTimeSec", spkCreationTime);
        params.put("lifetime", String.valueOf(spkLifetime));
        params.put("spkAvgPostPower", String.valueOf(lastUsedPostPower));
        params.put("effectType_ID", String.valueOf(powerColorSpectrum));
        return params;
    }

    /**
     * Sends the customer's profile details.
     *
     * @param nickName         nick-name of the user
     * @param genderId         selected gender for the customer
     * @param statement        about-self
     * @param email            customer's email
     * @param idToken          sent as the password
     * @param signInMethod     sent as the only-email flag
     * @param profilePicUrl    a profile picture is attached when not empty
     * @param birthdayCalendar birthday, sent when not empty
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> signUpParams(String nickName, String genderId, String statement, String email, String idToken, String signInMethod, String profilePicUrl, String birthdayCalendar) {
        // Every argument apart from the two checked below is put unconditionally, and a null value
        // is simply stored as null.
        Map<String, String> params = new HashMap<>();
        params.put("func", UpdateProfileSettings);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("nickName", nickName);
        params.put("gender_ID", genderId);
        params.put("statement", statement);
        params.put("email", email);
        params.put("password", idToken);
        params.put("onlyEmail", signInMethod);
        // isEmpty is called on profilePicUrl directly, so a null argument throws
        // NullPointerException; callers pass "" for none. When the URL is not empty, the value
        // sent is the fixed text "userProfilePicture" and the URL itself is not added. For
        // example, "" leaves the key out entirely.
        if (!profilePicUrl.isEmpty())
            params.put("userProfilePicture", "userProfilePicture");
        // Same rule for birthdayCalendar: null throws NullPointerException, "" leaves birthday
        // out, and any other string is sent unchanged.
        if (!birthdayCalendar.isEmpty())
            params.put("birthday", birthdayCalendar);
        return params;
    }


    /**
     * Adds the given entries to the common request params.
     *
     * @param userMergeParams extra params to add to the request
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> mergeParams(HashMap<String, String> userMergeParams) {
        // The caller's entries are put after the common keys, so a caller key equal to func,
        // secret, uid or a device key replaces the built-in value. For example, an entry
        // {"uid":"42"} overrides the saved customer id.
        Map<String, String> params = new HashMap<>();
        params.put("func", MergeAccounts);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        for (Map.Entry<String, String> mapItem : userMergeParams.entrySet())
            params.put(mapItem.getKey().toString(), mapItem.getValue().toString());
        return params;
    }

    /**
     * @return {@link Map<String, String>} return user specific params
     */
    public static Map<String, String> fetchUserParams() {
        // Takes no arguments and returns only the seven common keys, with func set to FetchUser.
        Map<String, String> userDetails = new HashMap<>();
        userDetails.put("func", FetchUser);
        userDetails.put("secret", AppHelper.getSecret(appContext));
        userDetails.put("uid", AppHelper.getSavedCustomerId(appContext));
        userDetails.putAll(deviceInfoParams());
        return userDetails;
    }

    /**
     * @param lastIndex last index in the paged-rows
     * @return {@link Map<String, String>}
     *
     * @see #fetchUserParams()
     */
    public static Map<String, String> pagedRowsParams(String lastIndex) {
        // Has the same key set as lastRowParams apart from func, including the capitalised
        // LastRowID key rather than lastIndex.
        Map<String, String> params = new HashMap<>();
        params.put("func", PagedRows);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("LastRowID", lastIndex);
        return params;
    }

    /**
     * @param spkId   id-spk
     * @param spkType spk-type-id
     * @return {@link Map<String, String>}
     *
     * @see #fetchUserParams()
     */
    public static Map<String, String> spkTypeParams(String spkId, int spkType) {
        // The int spkType becomes decimal text under spkType_ID, and spkId is sent under spk_ID,
        // without the s.
        Map<String, String> params = new HashMap<>();
        params.put("func", SpkType);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spk_ID", spkId);
        params.put("spkType_ID", String.valueOf(spkType));
        return params;
    }

    /**
     * @param spkId      id-spk
     * @param spkType    spk-type-id
     * @param customerId target customer-id
     * @param source     source of the request
     * @return {@link Map<String, String>}
     *
     * @see #fetchUserParams()
     */
    public static Map<String, String> spkCustomerSourceParams(String spkId, int spkType, String customerId, String source) {
        // This key set is identical to spkCustomerActionParams; the two builders differ only in
        // the func value.
        Map<String, String> params = new HashMap<>();
        params.put("func", SpkCustomerSource);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spk_ID", spkId);
        params.put("spkType_ID", String.valueOf(spkType));
        params.put("customer_ID", customerId);
        params.put("source", source);
        return params;
    }

    /**
     * @param customerId id of the category
     * @param lastIndex  last index in the paged-rows
     * @return {@link Map<String, String>}
     *
     * @see #fetchUserParams()
     */
    public static Map<String, String> categoryListParams(String customerId, String lastIndex) {
        // The first argument, although named customerId, is sent under categoryID. Paging uses
        // numOfRows from AppHelper plus lastIndex.
        Map<String, String> params = new HashMap<>();
        params.put("func", CategoryListPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("categoryID", customerId);
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Returns only the seven common keys, with func set to CustomerStatus.
     */
    public static Map<String, String> customerStatusParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", CustomerStatus);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * Adds the target id under customer_ID to the seven common keys.
     */
    public static Map<String, String> customerProfileParams(String customerId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", GetCustomerProfile);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("customer_ID", customerId);
        return params;
    }

    /**
     * Has the same keys as spkCustomerSourceParams. Changing one builder's keys leaves the other
     * unchanged.
     */
    public static Map<String, String> spkCustomerActionParams(String spkId, int spkType, String customerId, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("func", SpkCustomerAction);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spk_ID", spkId);
        params.put("spkType_ID", String.valueOf(spkType));
        params.put("customer_ID", customerId);
        params.put("source", source);
        return params;
    }

    /**
     * Unlike the other lastIndex pagers, this sends no numOfRows. The contacts argument is sent as
     * a single string value, formatted however the caller prepared it.
     */
    public static Map<String, String> contactsParams(String contacts, String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", ContactsPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("contacts", contacts);
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Returns only the seven common keys, with func set to AccountInfo.
     */
    public static Map<String, String> accountParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", AccountInfo);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * A standard pager: numOfRows is read from AppHelper at call time and lastIndex is the
     * caller's cursor string.
     */
    public static Map<String, String> activityPageParams(String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", ActivityPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * The hashtag is sent as given, with or without a leading symbol, alongside the standard pager
     * keys.
     */
    public static Map<String, String> hashtagParams(String hashtag, String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", HashtagSpks);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("hashtag", hashtag);
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Returns only the seven common keys, with func set to Summary.
     */
    public static Map<String, String> summaryParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", Summary);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * lastIndex is put before the device keys are merged. Since none of the merged keys is
     * lastIndex, the order changes nothing. No numOfRows is sent.
     */
    public static Map<String, String> lastIndexParams(String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", LastIndexPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("lastIndex", lastIndex);
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * action is a String here, while blockCustomerParams builds its action value from an int. Both
     * use the same key name.
     */
    public static Map<String, String> followActionParams(String followingCustomerId, String action) {
        Map<String, String> params = new HashMap<>();
        params.put("func", FollowAction);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("followingCustomer_ID", followingCustomerId);
        params.put("action", action);
        return params;
    }

    /**
     * Returns only the seven common keys, with func set to Preferences.
     */
    public static Map<String, String> preferencesParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", Preferences);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * Uses the capitalised LastIndex key. FBID and FBToken are read from AppHelper on each call,
     * so whatever is stored at that moment is sent.
     */
    public static Map<String, String> facebookFriendsParams(String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", FacebookFriends);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("LastIndex", lastIndex);
        params.put("FBID", AppHelper.getFacebookId(appContext));
        params.put("FBToken", AppHelper.getFacebookToken(appContext));
        return params;
    }

    /**
     * reportTypeId is a String and passes through unconverted.
     */
    public static Map<String, String> reportSpkParams(String spkId, String reportTypeId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", ReportSpk);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spk_ID", spkId);
        params.put("reportType_ID", reportTypeId);
        return params;
    }

    /**
     * Returns only the seven common keys, with func set to Overview.
     */
    public static Map<String, String> overviewParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", Overview);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * Besides the pager keys, this adds three stored Twitter values, each read from AppHelper with
     * the application context at call time.
     */
    public static Map<String, String> twitterFriendsParams(String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", TwitterFriends);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("LastIndex", lastIndex);
        params.put("TwitterID", AppHelper.getTwitterId(appContext));
        params.put("TwitterToken", AppHelper.getTwitterToken(appContext));
        params.put("TwitterScreenName", AppHelper.getTwitterScreenName(appContext));
        return params;
    }

    /**
     * Reports an error that occurred in the given api-function.
     *
     * @param funcName name of the failing function
     * @param log      error log
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> errorLogParams(String funcName, String log) {
        // The four device keys are put inline instead of merged, with no deviceID. funcName and
        // log are sent unchanged, however long the log is.
        Map<String, String> params = new HashMap<>();
        params.put("func", ErrorLog);
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext));
        params.put("osVersion", AppHelper.getOsRelease(appContext));
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("errorInFuncName", funcName);
        params.put("log", log);
        return params;
    }

    /**
     * org.json optInt returns 0 when Privacy_ID is missing or not numeric. For example,
     * {"Privacy_ID":2} sends "2" and {} sends "0". getUserJson must return a non-null object, or
     * this line throws.
     */
    public static Map<String, String> privacyParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", UpdatePrivacy);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("Privacy_ID", String.valueOf(AppHelper.getUserJson(appContext).optInt("Privacy_ID")));
        return params;
    }

    /**
     * listPage_ID is put before the device merge, and the keys do not overlap, so the order has no
     * effect.
     */
    public static Map<String, String> listPageParams(String listPageId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", ListPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("listPage_ID", listPageId);
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * Both arguments pass through as given under friendType and friendID.
     */
    public static Map<String, String> friendParams(String friendType, String friendId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", Friend);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("friendType", friendType);
        params.put("friendID", friendId);
        return params;
    }

    /**
     * Returns only the seven common keys, with func set to Counters.
     */
    public static Map<String, String> countersParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", Counters);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * This builder does not merge deviceInfoParams. The toString calls on the two device lookups
     * throw NullPointerException if either returns null. searchType is always "2", whatever the
     * caller searches for.
     */
    public static Map<String, String> searchParams(String value) {
        Map<String, String> params = new HashMap<>();
        params.put("func", Search);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext).toString());
        params.put("osVersion", AppHelper.getOsRelease(appContext).toString());
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        params.put("val", value);
        params.put("searchType", "2");
        return params;
    }

    /**
     * The player id is put before the device merge and the notification secret after it. No merged
     * key matches either one, so both values survive.
     */
    public static Map<String, String> notificationPlayerParams(String notificationSecret, String playerId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", NotificationPlayer);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("notificationPlayerID", playerId);
        params.putAll(deviceInfoParams());
        params.put("notificationSecret", notificationSecret);
        return params;
    }

    /**
     * Device and app-version details shared by most api-requests.
     *
     * @return {@link Map<String, String>}
     */
    private static Map<String, String> deviceInfoParams() {
        // Each call builds a new map from four lookups. Two of them take the application context,
        // and getAppVersion and getOsId take none. Merging with putAll copies the entries, so the
        // builders do not share this map.
        Map<String, String> params = new HashMap<>();
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext));
        params.put("osVersion", AppHelper.getOsRelease(appContext));
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        return params;
    }

    /**
     * spksId is sent under spks_ID, the same key that spksStatusParams uses.
     */
    public static Map<String, String> spksIdParams(String spksId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", SpksById);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spks_ID", spksId);
        return params;
    }

    /**
     * The customer whose followers are listed goes under followedCustomer_ID, and paging uses
     * AppHelper's rows-per-request value with lastIndex.
     */
    public static Map<String, String> followersParams(String followedCustomerId, String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", Followers);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("followedCustomer_ID", followedCustomerId);
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Returns only the seven common keys, with func set to Session.
     */
    public static Map<String, String> sessionParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", Session);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * Has just two entries: no secret, uid or device keys are sent with this request.
     */
    public static Map<String, String> emailParams(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("func", EmailRequest);
        params.put("email", email);
        return params;
    }

    /**
     * Mirrors followersParams, but sends the id under followingCustomer_ID.
     */
    public static Map<String, String> followingParams(String followingCustomerId, String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", Following);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("followingCustomer_ID", followingCustomerId);
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Returns only the seven common keys, with func set to Home.
     */
    public static Map<String, String> homeParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", Home);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        return params;
    }

    /**
     * The new email goes under email, which none of the common keys uses, so nothing is
     * overwritten.
     */
    public static Map<String, String> updateEmailParams(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("func", UpdateEmail);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("email", email);
        return params;
    }

    /**
     * Pages through a spk with a fixed page size of 60 rows.
     *
     * @param spkId     id-spk
     * @param lastIndex last index in the paged-rows
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> spkCommentsParams(String spkId, String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", SpkComments);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spk_ID", spkId);
        // Written as a literal, so a change to the stored rows-per-request value does not affect
        // this request.
        params.put("numOfRows", "60");
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Sends no secret or uid. configVersion is read from AppHelper with the application context,
     * and deviceVersion is added to the device keys.
     */
    public static Map<String, String> configParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", GetConfig);
        params.put("configVersion", AppHelper.getConfigVersion(appContext));
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext));
        params.put("osVersion", AppHelper.getOsRelease(appContext));
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        params.put("deviceVersion", AppHelper.getDeviceModel(appContext));
        return params;
    }

    /**
     * The password string is sent as given under password, the same key that signUpParams fills
     * with its idToken argument.
     */
    public static Map<String, String> updatePasswordParams(String password) {
        Map<String, String> params = new HashMap<>();
        params.put("func", UpdatePassword);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("password", password);
        return params;
    }

    /**
     * A standard pager keyed by spk_ID, with numOfRows from AppHelper and the caller's lastIndex.
     */
    public static Map<String, String> spkPageParams(String spkId, String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", SpkPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spk_ID", spkId);
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * The device keys are put inline, plus deviceID from getAndroidId. The full set is secret, uid
     * and those five device keys.
     */
    public static Map<String, String> deviceParams() {
        Map<String, String> params = new HashMap<>();
        params.put("func", DeviceSession);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext));
        params.put("osVersion", AppHelper.getOsRelease(appContext));
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        params.put("deviceID", AppHelper.getAndroidId());
        return params;
    }

    /**
     * Same keys as spksIdParams; only func differs.
     */
    public static Map<String, String> spksStatusParams(String spksId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", SpksStatus);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("spks_ID", spksId);
        return params;
    }

    /**
     * Signs in with a social account; uses the app secret instead of the customer secret.
     *
     * @param socialId   id at the social service
     * @param socialType type of the social service
     * @return {@link Map<String, String>}
     */
    public static Map<String, String> socialLoginParams(String socialId, String socialType) {
        Map<String, String> params = new HashMap<>();
        params.put("func", SocialLogin);
        // The secret travels under hmoSecret, not secret, and the value is a fixed string literal
        // rather than an AppHelper lookup. It is therefore the same on every install.
        params.put("hmoSecret", "YOUR_HMO_SECRET");
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext));
        params.put("osVersion", AppHelper.getOsRelease(appContext));
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        params.put("deviceID", AppHelper.getAndroidId());
        params.put("SocialId", socialId);
        params.put("SocialType", socialType);
        return params;
    }

    /**
     * Adds followedCustomer_ID to the common keys; unfollowCustomerParams builds the same map with
     * a different func.
     */
    public static Map<String, String> followCustomerParams(String followedCustomerId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", Follow);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("followedCustomer_ID", followedCustomerId);
        return params;
    }

    /**
     * Sends no secret or uid. Note the mixed case: the key argument goes under "Key" and the value
     * under "value".
     */
    public static Map<String, String> keyValueParams(String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("func", KeyValue);
        params.putAll(deviceInfoParams());
        params.put("Key", key);
        params.put("value", value);
        return params;
    }

    /**
     * The only difference from followCustomerParams is func set to Unfollow.
     */
    public static Map<String, String> unfollowCustomerParams(String followedCustomerId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", Unfollow);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("followedCustomer_ID", followedCustomerId);
        return params;
    }

    /**
     * Sends no secret or uid; the credentials come from the arguments, together with device keys
     * that include deviceVersion and deviceID.
     */
    public static Map<String, String> loginParams(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("func", Login);
        params.put("email", email);
        params.put("password", password);
        params.put("deviceType", AppHelper.getDeviceModelFull(appContext));
        params.put("deviceVersion", AppHelper.getDeviceModel(appContext));
        params.put("osVersion", AppHelper.getOsRelease(appContext));
        params.put("valriVexAppVersion", AppHelper.getAppVersion());
        params.put("os_ID", AppHelper.getOsId());
        params.put("deviceID", AppHelper.getAndroidId());
        return params;
    }

    /**
     * A standard pager: numOfRows is read from AppHelper on each call, and lastIndex is the
     * caller's cursor.
     */
    public static Map<String, String> notificationsPageParams(String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", NotificationsPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Same pager keys as notificationsPageParams; only func differs.
     */
    public static Map<String, String> discoverPageParams(String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", DiscoverPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Same pager keys as discoverPageParams; only func differs.
     */
    public static Map<String, String> trendingPageParams(String lastIndex) {
        Map<String, String> params = new HashMap<>();
        params.put("func", TrendingPage);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("numOfRows", AppHelper.getRowsPerRequest(appContext));
        params.put("lastIndex", lastIndex);
        return params;
    }

    /**
     * Sends the follower's id under followedCustomer_ID, the same key that rejectFollowerParams
     * uses.
     */
    public static Map<String, String> acceptFollowerParams(String followedCustomerId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", AcceptFollower);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("followedCustomer_ID", followedCustomerId);
        return params;
    }

    /**
     * Differs from acceptFollowerParams only in func, so both builders send the id under the same
     * key.
     */
    public static Map<String, String> rejectFollowerParams(String followedCustomerId) {
        Map<String, String> params = new HashMap<>();
        params.put("func", RejectFollower);
        params.put("secret", AppHelper.getSecret(appContext));
        params.put("uid", AppHelper.getSavedCustomerId(appContext));
        params.putAll(deviceInfoParams());
        params.put("followedCustomer_ID", followedCustomerId);
        return params;
    }
}
