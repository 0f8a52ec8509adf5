package com.valrivex.api;

/**
 * The func value each ApiRequestParams builder sends, named after the builder's purpose. Every
 * constant holds the server operation of that purpose, so the values are the names in ApiMethods.
 */
public class ApiFunctions {
	public static String GetConfig = ApiMethods.PreLogin;
	public static String DeviceSession = ApiMethods.SilentLogin;
	public static String Login = ApiMethods.Login;
	public static String SocialLogin = ApiMethods.SocialLogin;
	public static String Session = ApiMethods.Logout;
	public static String ErrorLog = ApiMethods.LogDeviceError;
	public static String KeyValue = ApiMethods.CheckEmailUsernameExists;
	public static String EmailRequest = ApiMethods.RecoverPassword;
	public static String RecoverPassword = ApiMethods.RecoverPassword;
	public static String ResendOTP = ApiMethods.ResendOTP;
	public static String CheckUpdateOTP = ApiMethods.CheckUpdateOTP;
	public static String InsertJumpStart = ApiMethods.InsertJumpStart;
	public static String UpdateProfileSettings = ApiMethods.UpdateProfileSettings;
	public static String MergeAccounts = ApiMethods.UpdateUserNameOrEmail;
	public static String UpdateEmail = ApiMethods.UpdateEmail;
	public static String UpdatePassword = ApiMethods.UpdatePassword;
	public static String FetchUser = ApiMethods.GetProfileSettings;
	public static String AccountInfo = ApiMethods.UpdateProfileBackgroundImage;
	public static String GetCustomerProfile = ApiMethods.GetCustomerProfile;
	public static String InsertCustomerLatLong = ApiMethods.InsertCustomerLatLong;
	public static String UpdatePrivacy = ApiMethods.UpdateCustomerPrivacyLevel;
	public static String UpdateCustomerPushNotifications = ApiMethods.UpdateCustomerPushNotifications;
	public static String NotificationPlayer = ApiMethods.UpdateNotificationSecret;
	public static String BlockCustomer = ApiMethods.BlockCustomer;

	public static String ActivityPage = ApiMethods.GetCustomerFeed_v2;
	public static String Home = ApiMethods.GetSuggestedPosts;
	public static String GetCustomerSpks_v2 = ApiMethods.GetCustomerSpks_v2;
	public static String SpksById = ApiMethods.GetSpk;
	public static String HashtagSpks = ApiMethods.GetSpksByHashTag_v2;
	public static String GetCategoryList = ApiMethods.GetCategoryList;
	public static String CategoryListPage = ApiMethods.GetFeedByCategoryID;
	public static String SpkType = ApiMethods.GetSpkUrlToPlay;
	public static String SpksStatus = ApiMethods.UpdateSpkImage;
	public static String Preferences = ApiMethods.GetRecordImages;
	public static String Summary = ApiMethods.GetRecordingTopics;
	public static String RepostSpk = ApiMethods.InsertRepost_v2;
	public static String DeleteSpk = ApiMethods.DeleteSpk;
	public static String UpdateShowSpk_v3 = ApiMethods.UpdateShowSpk_v3;
	public static String InsertHiddenSpk = ApiMethods.InsertHiddenSpk;
	public static String UpdateShareSpk = ApiMethods.UpdateShareSpk;
	public static String ReportSpk = ApiMethods.InsertSpkReport;
	public static String SpkCustomerSource = ApiMethods.InsertLikeSpk;
	public static String SpkCustomerAction = ApiMethods.DeleteLikeSpk;
	public static String SpkPage = ApiMethods.GetSpkLikers;
	public static String SpkComments = ApiMethods.GetSpkComments;
	public static String InsertCommentSpk_v2 = ApiMethods.InsertCommentSpk_v2;
	public static String DeleteCommentSpk = ApiMethods.DeleteCommentSpk;

	public static String Follow = ApiMethods.InsertFollowCustomer;
	public static String Unfollow = ApiMethods.DeleteFollowCustomer;
	public static String AcceptFollower = ApiMethods.InsertFollowCustomerWaitingList;
	public static String RejectFollower = ApiMethods.DeleteFollowCustomerWaitingList;
	public static String LastIndexPage = ApiMethods.GetCustomerWaitingListRequests;
	public static String FollowAction = ApiMethods.HandleWaitingListRequest;
	public static String Followers = ApiMethods.GetCustomerFollowers;
	public static String Following = ApiMethods.GetCustomerFollowing;
	public static String PagedRows = ApiMethods.GetCustomerActivitiesYou;
	public static String GetCustomerActivitiesCircles = ApiMethods.GetCustomerActivitiesCircles;

	public static String Overview = ApiMethods.GetEditorsChoice;
	public static String DiscoverPage = ApiMethods.GetDiscoverItems;
	public static String ListPage = ApiMethods.GetListPage;
	public static String Counters = ApiMethods.GetPopularPeople;
	public static String TrendingPage = ApiMethods.GetPopularPeopleMore;
	public static String CustomerStatus = ApiMethods.GetPeopleYouMayKnow;
	public static String NotificationsPage = ApiMethods.GetPeopleYouMayKnowMore;
	public static String Search = ApiMethods.GetSearchTagsAndHash;
	public static String ContactsPage = ApiMethods.GetFindContactFriends_v2;
	public static String FacebookFriends = ApiMethods.GetFindFacebookFriends;
	public static String TwitterFriends = ApiMethods.GetFindTwitterFriends;
	public static String Friend = ApiMethods.UpdateInviteFriend;
}
