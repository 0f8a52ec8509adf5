/*
 * String constants for API method names, each holding exactly the text of its own field name.
 * Callers refer to a field instead of typing the name, so one spelling is shared everywhere. The
 * fields are static and not final, so any code can reassign one, and every later reader then sees
 * the new value.
 */
package com.valrivex.api;

/**
 * Holds no state beyond its static fields and has no methods, so it only serves as a place to look
 * names up.
 */
public class ApiMethods {
	/**
	 * The login-related names come first: a pre-login step, silent, password and social login.
	 */
	public static String PreLogin = "PreLogin";
	public static String SilentLogin = "SilentLogin";
	public static String Login = "Login";
	public static String SocialLogin = "SocialLogin";
	public static String InsertNewPost = "InsertNewPost";
	/**
	 * Version suffixes such as _v2 and _v3 are part of the stored text, so GetCustomerFeed_v2
	 * holds "GetCustomerFeed_v2" and not "GetCustomerFeed".
	 */
	public static String GetCustomerFeed_v2 = "GetCustomerFeed_v2";

	public static String GetSuggestedPosts = "GetSuggestedPosts";
	
	public static String GetListPage = "GetListPage";
	
	/**
	 * The Spk names below cover comments, likers, deletion, display updates, likes, images,
	 * reports, sharing and hiding.
	 */
	public static String GetCustomerSpks_v2 = "GetCustomerSpks_v2";
	public static String InsertCommentSpk_v2 = "InsertCommentSpk_v2";

	public static String GetSpkComments = "GetSpkComments";
	public static String GetSpkLikers = "GetSpkLikers";
	public static String DeleteSpk = "DeleteSpk";
	public static String UpdateShowSpk_v3 = "UpdateShowSpk_v3";

	public static String GetCustomerProfile = "GetCustomerProfile";

	public static String InsertRepost_v2 = "InsertRepost_v2";

	public static String InsertLikeSpk = "InsertLikeSpk";
	public static String DeleteLikeSpk = "DeleteLikeSpk";

	public static String GetCategoryList = "GetCategoryList";
	public static String GetFeedByCategoryID = "GetFeedByCategoryID";

	/**
	 * Following has paired insert and delete names, both for direct follows and for waiting-list
	 * follows.
	 */
	public static String InsertFollowCustomer = "InsertFollowCustomer";
	public static String DeleteFollowCustomer = "DeleteFollowCustomer";
	public static String InsertFollowCustomerWaitingList = "InsertFollowCustomerWaitingList";
	public static String DeleteFollowCustomerWaitingList = "DeleteFollowCustomerWaitingList";

	public static String InsertCustomerSelfDesc = "InsertCustomerSelfDesc";

	public static String InsertCustomerLatLong = "InsertCustomerLatLong";
	public static String GetRecordingTopics = "GetRecordingTopics";

	public static String LogDeviceError = "LogDeviceError";

	public static String GetNewAutocomplete = "GetNewAutocomplete";

	public static String GetPopularPeople = "GetPopularPeople";

	public static String GetPeopleYouMayKnow = "GetPeopleYouMayKnow";
	public static String GetPeopleYouMayKnowMore = "GetPeopleYouMayKnowMore";

	public static String GetPopularPeopleMore = "GetPopularPeopleMore";

	public static String GetSpkUrlToPlay = "GetSpkUrlToPlay";

	/**
	 * Friend lookup comes in three variants, and only the contacts one carries a version suffix.
	 */
	public static String GetFindFacebookFriends = "GetFindFacebookFriends";
	public static String GetFindContactFriends_v2 = "GetFindContactFriends_v2";
	public static String GetFindTwitterFriends = "GetFindTwitterFriends";


	public static String GetProfileSettings = "GetProfileSettings";
	public static String UpdateProfileSettings = "UpdateProfileSettings";

	public static String UpdateProfile = "UpdateProfile";
	public static String UpdateCustomerPrivacyLevel = "UpdateCustomerPrivacyLevel";

	public static String GetSpk = "GetSpk";

	public static String UpdateCustomerPushNotifications = "UpdateCustomerPushNotifications";
	public static String GetCustomerWaitingListRequests = "GetCustomerWaitingListRequests";
	public static String HandleWaitingListRequest = "HandleWaitingListRequest";

	public static String GetCustomerActivitiesYou = "GetCustomerActivitiesYou";
	public static String GetCustomerActivitiesCircles = "GetCustomerActivitiesCircles";

	public static String UpdateProfileBackgroundImage = "UpdateProfileBackgroundImage";
	public static String UpdateSpkImage = "UpdateSpkImage";

	public static String GetCustomerFollowers = "GetCustomerFollowers";
	public static String GetCustomerFollowing = "GetCustomerFollowing";

	public static String GetRecordImages = "GetRecordImages";
	public static String UpdateSDLTrack = "UpdateSDLTrack";

	public static String RemoveCustomerSelfBio = "RemoveCustomerSelfBio";
	public static String DeleteCommentSpk = "DeleteCommentSpk";

	/**
	 * Registration, the check for an existing email or username, and the two OTP steps are grouped
	 * together here.
	 */
	public static String RegisterV2 = "RegisterV2";
	public static String CheckEmailUsernameExists = "CheckEmailUsernameExists";
	public static String ResendOTP = "ResendOTP";
	public static String CheckUpdateOTP = "CheckUpdateOTP";

	public static String GetInstaFBMP4Url = "GetInstaFBMP4Url";

	public static String UpdateInviteFriend = "UpdateInviteFriend";

	public static String InsertSpkReport = "InsertSpkReport";

	public static String Logout = "Logout";

	public static String InsertHiddenSpk = "InsertHiddenSpk";

	/**
	 * Password change, username or email change, and password recovery sit beside each other,
	 * while UpdateEmail is a separate name further down.
	 */
	public static String UpdatePassword = "UpdatePassword";
	public static String UpdateUserNameOrEmail = "UpdateUserNameOrEmail";
	public static String RecoverPassword = "RecoverPassword";

	public static String InsertJumpStart = "InsertJumpStart";

	public static String UpdateNotificationSecret = "UpdateNotificationSecret";

	public static String GetSearchTagsAndHash = "GetSearchTagsAndHash";

	public static String UpdateShareSpk = "UpdateShareSpk";

	public static String GetDiscoverItems = "GetDiscoverItems";

	public static String UpdateEmail = "UpdateEmail";

	/**
	 * Hashtag search uses the _v2 name, and no unsuffixed GetSpksByHashTag exists in this class.
	 */
	public static String GetSpksByHashTag_v2 = "GetSpksByHashTag_v2";
	public static String GetEditorsChoice = "GetEditorsChoice";
	public static String BlockCustomer = "BlockCustomer";
}
