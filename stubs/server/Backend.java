// Stands in for the app's backend: the state (accounts, sessions, posts, comments, likes, follows,
// requests, blocks, activities, hashtags, uploads) kept in memory, and one handler per "func" the
// app sends, answering with the JSON keys the app reads. Config and starting data come from
// config.json and seed.json beside this class; no user, post or answer is canned.
package server;

import server.Server.Req;
import server.Server.Upload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class Backend {
    /** A failure answered as {"Error": code}; the texts are the config's "Error<code>" keys. */
    static class ApiError extends RuntimeException {
        final String code;

        ApiError(String code) {
            super(code);
            this.code = code;
        }
    }

    static final String SESSION = "1", BAD_REQUEST = "2", NOT_FOUND = "3", WRONG_PASSWORD = "19",
            UNKNOWN_USER = "20", EMAIL_TAKEN = "21", NAME_TAKEN = "22", NOT_ALLOWED = "24";

    static class User {
        int id, gender = 1, privacy = 1, registerType = 3, bioTime, seenAct;
        String email = "", unique = "", nickname = "", password = "", birthday = "", statement = "", pic = "",
                bg = "", bio = "", fbId = "", twId = "", otp = "", pushSecret = "", pushPlayer = "", contacts = "";
        boolean emailValid;
        double lat, lng;
        final Map<String, Boolean> push = new HashMap<>();
    }

    /** A post, or a repost when base is the id of the original. */
    static class Post {
        int id, owner, base, type, timeSec, effect, plays;
        String text = "", image = "", audio = "";
        long created;
        boolean deleted;
        final Set<Integer> tags = new HashSet<>();
    }

    static class Comment {
        int id, post, owner, timeSec;
        String type, text;
        long created;
    }

    static class Like {
        int id, post, owner;
    }

    static class Follow {
        int id, follower, followed;
        boolean approved;
    }

    /** An activity: actor did type to target (a user, or the owner of post). */
    static class Act {
        int id, type, actor, target, post;
        long created;
    }

    static class Tag {
        int id;
        String name;
    }

    final String base;
    final JSONObject config, seed;
    private final SecureRandom random = new SecureRandom();
    private int seq;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    /** The device of each session signed in with a deviceID, and each device's push registration (token, player). */
    private final Map<String, String> sessionDevices = new HashMap<>();
    private final Map<String, String[]> devicePushes = new HashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Like> likes = new ArrayList<>();
    private final List<Follow> follows = new ArrayList<>();
    private final List<Act> acts = new ArrayList<>();
    private final List<JSONObject> pushes = new ArrayList<>();
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Set<String> blocks = new HashSet<>(), reports = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Backend(String base) throws IOException {
        this.base = base;
        try {
            config = new JSONObject(resource("config.json").replace("{base}", base));
            seed = new JSONObject(resource("seed.json"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            if (in == null)
                throw new IOException(name + " is not on the class path beside " + Backend.class.getName());
            return new String(Server.readAll(in), StandardCharsets.UTF_8);
        }
    }

    synchronized String call(String func, Req r) {
        try {
            return dispatch(func, r, session(r)).toString();
        } catch (ApiError e) {
            return o("Error", e.code).toString();
        }
    }

    private Object dispatch(String func, Req r, User me) {
        switch (func) {
            // Session, login and registration
            case "PreLogin": return new JSONArray().put(config);
            case "SilentLogin": return session(need(me), r.s("secret"), 0);
            case "Login": return login(r);
            case "SocialLogin": return socialLogin(r);
            case "RegisterV2": return register(r);
            case "CheckEmailUsernameExists": return checkExists(r);
            case "ResendOTP": return resendOtp(need(me));
            case "CheckUpdateOTP": return checkOtp(need(me), r);
            case "RecoverPassword": return recoverPassword(r);
            case "Logout": need(me).pushSecret = ""; sessions.remove(r.s("secret")); return ok();
            case "InsertJumpStart": return jumpStart(need(me), r);
            case "UpdateProfileSettings": return updateProfileSettings(need(me), r);
            case "LogDeviceError": log("device error in " + r.s("errorInFuncName") + ": " + r.s("log")); return ok();
            // Profile and settings
            case "GetCustomerProfile": return new JSONArray().put(profile(me, user(r.s("customer_ID"))));
            case "GetProfileSettings": return new JSONArray().put(profileSettings(need(me)));
            case "UpdateProfile": return updateProfile(need(me), r);
            case "UpdateUserNameOrEmail": return updateNameOrEmail(need(me), r);
            case "UpdateEmail": setEmail(need(me), r.s("email")); return ok();
            case "UpdatePassword": return updatePassword(need(me), r);
            case "InsertCustomerSelfDesc": return insertBio(need(me), r);
            case "RemoveCustomerSelfBio": need(me).bio = ""; return o("status", "true");
            case "UpdateProfileBackgroundImage": return o("success", true, "ProfileBgImagePath", need(me).bg = store(file(r, "file")));
            case "InsertCustomerLatLong": need(me).lat = dbl(r.s("Latitude")); me.lng = dbl(r.s("Longitude")); return ok();
            case "UpdateCustomerPrivacyLevel": return new JSONArray().put(setPrivacy(need(me), r));
            case "UpdateCustomerPushNotifications": need(me).push.put(r.s("notificationType_ID"), Boolean.parseBoolean(r.s("status"))); return ok();
            case "UpdateNotificationSecret": return registerPush(need(me), r);
            // Posts and feeds
            case "GetCustomerFeed_v2": return feed(need(me), r);
            case "GetSuggestedPosts": return suggestedPosts(me);
            case "GetCustomerSpks_v2": return customerPosts(me, user(r.s("customer_ID")), r);
            case "GetSpk": return singlePost(me, r.s("spks_ID"));
            case "GetSpksByHashTag_v2": return hashtagPosts(me, r);
            case "GetSpkUrlToPlay": return play(me, r.s("spk_ID"));
            case "InsertNewPost": return newPost(need(me), r);
            case "InsertRepost_v2": return repost(need(me), r);
            case "DeleteSpk": return deletePost(need(me), r.s("spks_ID"));
            case "UpdateSpkImage": return postImage(need(me), r);
            case "GetRecordImages": return recordImages();
            case "GetRecordingTopics": return seed.optJSONArray("recordingTopics");
            case "UpdateShareSpk": return share(need(me), r);
            case "GetInstaFBMP4Url": return o("status", "Failed");
            case "InsertSpkReport": reports.add(need(me).id + ">" + orig(post(r.s("spk_ID"))).id); log("report " + r.s("reportType_ID") + " of post " + r.s("spk_ID")); return ok();
            // Comments and likes
            case "GetSpkComments": return comments(me, r);
            case "InsertCommentSpk_v2": return comment(need(me), r);
            case "DeleteCommentSpk": return deleteComment(need(me), r);
            case "InsertLikeSpk": return like(need(me), r.s("spk_ID"), true);
            case "DeleteLikeSpk": return like(need(me), r.s("spk_ID"), false);
            case "GetSpkLikers": return likers(me, r);
            // Follows, requests and blocks
            case "InsertFollowCustomer":
            case "InsertFollowCustomerWaitingList": return follow(need(me), user(r.s("followedCustomer_ID")));
            case "DeleteFollowCustomer":
            case "DeleteFollowCustomerWaitingList": return unfollow(need(me), user(r.s("followedCustomer_ID")));
            case "GetCustomerWaitingListRequests": return waitingList(need(me), r);
            case "HandleWaitingListRequest": return handleRequest(need(me), user(r.s("followingCustomer_ID")), "1".equals(r.s("action")));
            case "GetCustomerFollowers": return followList(me, r, user(r.s("followedCustomer_ID")), true);
            case "GetCustomerFollowing": return followList(me, r, user(r.s("followingCustomer_ID")), false);
            case "BlockCustomer": return block(need(me), user(r.s("blockedCustomer_ID")), "1".equals(r.s("action")));
            // Activities
            case "GetCustomerActivitiesYou": return activities(need(me), r, true);
            case "GetCustomerActivitiesCircles": return activities(need(me), r, false);
            // Discover, search and lists
            case "GetPopularPeople": return rankedRows(me, popular(me), "PopularPeople_ID", null);
            case "GetPopularPeopleMore": return rankedRows(me, popular(me), "PopularPeople_ID", r);
            case "GetPeopleYouMayKnow": return rankedRows(me, peopleYouMayKnow(me), "PeopleYouMayKnow_ID", null);
            case "GetPeopleYouMayKnowMore": return rankedRows(me, peopleYouMayKnow(me), "PeopleYouMayKnow_ID", r);
            case "GetEditorsChoice": return editorsChoice(me);
            case "GetDiscoverItems": return discover(me, r);
            case "GetListPage": return listPage(me, r.s("listPage_ID"));
            case "GetNewAutocomplete": return search(me, r.s("val"), false);
            case "GetSearchTagsAndHash": return search(me, r.s("val"), true);
            // Friend finding and invites
            case "GetFindContactFriends_v2": return contactFriends(need(me), r);
            case "GetFindFacebookFriends": return socialFriends(need(me), r, true);
            case "GetFindTwitterFriends": return socialFriends(need(me), r, false);
            case "UpdateInviteFriend": log("invite " + r.s("friendID") + " (type " + r.s("friendType") + ")"); return new JSONArray().put(ok());
            default:
                log("unknown func " + func);
                throw new ApiError(BAD_REQUEST);
        }
    }

    // ---- sessions and accounts ----

    private User session(Req r) {
        Integer id = sessions.get(r.s("secret"));
        return id != null && String.valueOf(id).equals(r.s("uid")) ? users.get(id) : null;
    }

    private static User need(User me) {
        if (me == null)
            throw new ApiError(SESSION);
        return me;
    }

    private String newSession(User u) {
        String secret = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(secret, u.id);
        return secret;
    }

    /** The session object that Login, SilentLogin, RegisterV2 and UpdateProfileSettings answer. */
    private JSONObject session(User u, String secret, int firstTime) {
        JSONObject j = o("Secret", secret, "Uid", String.valueOf(u.id), "Email", u.email.isEmpty() ? "-1" : u.email,
                "RegisterType", u.registerType, "emailValid", u.emailValid, "NotificationInActivities", newActivities(u),
                "ProfilePicturePath", u.pic, "FirstTime", firstTime, "Privacy_ID", u.privacy, "Nickname", u.nickname,
                "UniqueName", u.unique, "Gender_ID", u.gender);
        for (int n = 1; config.has("NotificationType" + n + "IdName"); n++) {
            String type = config.optString("NotificationType" + n + "IdName");
            Boolean on = u.push.get(type.substring(0, type.indexOf('|')));
            put(j, "NotificationType_ID_" + n, on == null || on);
        }
        return j;
    }

    private JSONObject login(Req r) {
        String name = r.s("email");
        User u = name.startsWith("@") ? byUnique(name) : byEmail(name);
        if (u == null)
            throw new ApiError(UNKNOWN_USER);
        if (u.password.isEmpty() || !u.password.equals(r.p.get("password")))
            throw new ApiError(WRONG_PASSWORD);
        return session(u, newSession(u, r.s("deviceID")), 0);
    }

    /**
     * The push registration stays with the device: whoever signs in there next (by Login, with
     * its deviceID) gets its pushes, and no one else does.
     */
    private String newSession(User u, String device) {
        String secret = newSession(u);
        if (!device.isEmpty()) {
            sessionDevices.put(secret, device);
            String[] push = devicePushes.get(device);
            if (push != null) {
                for (User other : users.values())
                    if (other.pushPlayer.equals(push[1]))
                        other.pushSecret = "";
                u.pushSecret = push[0];
                u.pushPlayer = push[1];
            }
        }
        return secret;
    }

    private JSONObject registerPush(User me, Req r) {
        me.pushSecret = r.s("notificationSecret");
        me.pushPlayer = r.s("notificationPlayerID");
        String device = sessionDevices.get(r.s("secret"));
        if (device != null)
            devicePushes.put(device, new String[]{me.pushSecret, me.pushPlayer});
        return ok();
    }

    private JSONObject socialLogin(Req r) {
        User u = bySocial(r.s("SocialType"), r.s("SocialId"));
        if (u == null)
            return o("status", "false");
        return o("status", "true", "data", o("Nickname", u.nickname, "UniqueName", u.unique, "Gender_ID", u.gender, "ProfilePicturePath", u.pic));
    }

    private JSONObject register(Req r) {
        User known = bySocial("1", r.s("FBID"));
        if (known == null)
            known = bySocial("2", r.s("TwitterID"));
        if (known != null)
            return session(known, newSession(known), 0);
        int type = num(r.s("RegisterType"), 3);
        String email = r.s("email"), password = r.p.getOrDefault("password", "");
        if (type == 3 && (!validEmail(email) || password.isEmpty()))
            throw new ApiError(BAD_REQUEST);
        if (!email.isEmpty() && !email.equals("-1") && byEmail(email) != null)
            throw new ApiError(EMAIL_TAKEN);
        String unique = r.s("UniqueName").replace("@", "");
        if (!unique.isEmpty() && byUnique(unique) != null)
            throw new ApiError(NAME_TAKEN);
        User u = new User();
        u.id = ++seq;
        u.registerType = type;
        u.email = email.equals("-1") ? "" : email;
        u.password = password.equals("-1") ? "" : password;
        u.unique = unique.isEmpty() ? "" : "@" + unique;
        u.nickname = r.s("nickName").isEmpty() ? unique : r.s("nickName");
        u.gender = num(r.s("gender"), 1);
        u.birthday = r.s("birthday");
        u.fbId = valid(r.s("FBID"));
        u.twId = valid(r.s("TwitterID"));
        u.emailValid = type != 3;
        if (r.files.containsKey("file"))
            u.pic = store(r.files.get("file"));
        users.put(u.id, u);
        if (type == 3 && "true".equalsIgnoreCase(r.s("SendOTP")))
            resendOtp(u);
        return session(u, newSession(u), 1);
    }

    private JSONObject checkExists(Req r) {
        String value = r.s("value");
        boolean exists = "UniqueName".equals(r.s("Key")) ? byUnique(value) != null : byEmail(value) != null;
        return o("Status", exists, "isContinue", !exists, "data", exists ? r.s("Key") + " " + value + " is already registered." : "");
    }

    private JSONObject resendOtp(User u) {
        u.otp = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        log("mail to " + u.email + ": your verification code is " + u.otp);
        return o("Success", true);
    }

    String otpFor(String email) {
        synchronized (this) {
            User u = byEmail(email);
            return u == null ? null : u.otp;
        }
    }

    double[] locationOf(String email) {
        synchronized (this) {
            User u = byEmail(email);
            return u == null ? null : new double[] {u.lat, u.lng};
        }
    }

    private JSONArray checkOtp(User me, Req r) {
        boolean ok = !me.otp.isEmpty() && me.otp.equals(r.s("OTPCode"));
        if (ok) {
            me.emailValid = true;
            me.otp = "";
        }
        return new JSONArray().put(o("Status", ok ? 2 : 1, "Msg", ok ? "Email verified" : "The code is not correct"));
    }

    private JSONObject recoverPassword(Req r) {
        String name = r.s("email");
        User u = name.startsWith("@") ? byUnique(name) : byEmail(name);
        if (u == null || u.email.isEmpty())
            throw new ApiError(UNKNOWN_USER);
        log("mail to " + u.email + ": a link to reset your password");
        return ok();
    }

    /** Yes to the jump start: follow the most popular voices. */
    private JSONObject jumpStart(User me, Req r) {
        if ("1".equals(r.s("Value")))
            for (User u : popular(me).stream().limit(5).collect(Collectors.toList()))
                follow(me, u);
        return ok();
    }

    private JSONObject updateProfileSettings(User me, Req r) {
        if ("true".equals(r.s("onlyEmail")))
            setEmail(me, r.s("email"));
        else {
            updateProfile(me, r);
            if (!r.s("email").isEmpty() && !r.s("email").equalsIgnoreCase(me.email))
                setEmail(me, r.s("email"));
            if (!r.s("password").isEmpty())
                me.password = r.s("password");
        }
        return session(me, r.s("secret"), 0);
    }

    private void setEmail(User me, String email) {
        if (!validEmail(email))
            throw new ApiError(BAD_REQUEST);
        User other = byEmail(email);
        if (other != null && other != me)
            throw new ApiError(EMAIL_TAKEN);
        if (!email.equalsIgnoreCase(me.email))
            me.emailValid = false;
        me.email = email;
    }

    private JSONObject updatePassword(User me, Req r) {
        if (r.s("password").isEmpty())
            throw new ApiError(BAD_REQUEST);
        me.password = r.s("password");
        return ok();
    }

    // ---- profiles ----

    private JSONObject profile(User me, User u) {
        if (u == null)
            throw new ApiError(NOT_FOUND);
        JSONObject j = o("Customers_ID", String.valueOf(u.id), "Nickname", u.nickname, "UniqueName", u.unique, "ProfilePicturePath", u.pic,
                "ProfileBgImagePath", u.bg, "Gender_ID", u.gender, "Statement", u.statement, "Verified", false, "Stared", false,
                "NumOfFollowers", followers(u.id).size(), "NumOfFollowing", followings(u.id).size(), "TotalNumOfSpks", postCount(u.id),
                "SelfDesc", u.bio, "SelfDescTime", String.valueOf(u.bioTime), "IBlockedHim", me != null && blocks.contains(me.id + ">" + u.id),
                "AlreadyFollowing", alreadyFollowing(me, u), "AlreadyApproved", alreadyApproved(me, u), "Privacy_ID", String.valueOf(u.privacy),
                "Email", me != u ? "" : u.email.isEmpty() ? "-1" : u.email);
        // each category as "id|weight" (the profile's category picker): the user's posts in it
        for (int n = 1; n <= 12; n++) {
            String id = config.optString("Category" + n + "IdNameColor").split("\\|")[0];
            put(j, "Category" + n, id + "|" + posts.values().stream().filter(p -> p.owner == u.id && !p.deleted && String.valueOf(p.type).equals(id)).count());
        }
        return j;
    }

    private JSONObject profileSettings(User me) {
        return o("Nickname", me.nickname, "UniqueName", me.unique, "Email", me.email.isEmpty() ? "-1" : me.email,
                "Gender_ID", me.gender, "Statement", me.statement, "Birthday", me.birthday.isEmpty() ? null : birthday(me.birthday),
                "ProfilePicturePath", me.pic, "ProfileBgImagePath", me.bg, "UNRequiredUpdate", me.unique.isEmpty() ? "true" : "false");
    }

    private JSONObject updateProfile(User me, Req r) {
        if (r.p.containsKey("nickName") && !r.s("nickName").isEmpty())
            me.nickname = r.s("nickName");
        me.gender = num(r.s("gender_ID"), me.gender);
        if (r.p.containsKey("statement"))
            me.statement = tagText(r.s("statement"), null);
        if (r.p.containsKey("birthday"))
            me.birthday = r.s("birthday");
        if (r.files.containsKey("file"))
            me.pic = store(r.files.get("file"));
        return ok();
    }

    private JSONObject updateNameOrEmail(User me, Req r) {
        String email = r.s("email"), name = r.s("UserName").replace("@", "");
        User other = email.isEmpty() ? null : byEmail(email);
        if (!email.isEmpty() && (!validEmail(email) || other != null && other != me))
            return o("status", "false", "message", "This email cannot be used.");
        other = name.isEmpty() ? null : byUnique(name);
        if (other != null && other != me)
            return o("status", "false", "message", "This username is taken.");
        if (!email.isEmpty())
            setEmail(me, email);
        if (!name.isEmpty())
            me.unique = "@" + name;
        return o("status", "true", "message", "Saved", "data", o("Email", me.email, "UniqueName", me.unique));
    }

    private JSONObject insertBio(User me, Req r) {
        me.bio = store(file(r, "Audiopath"));
        me.bioTime = num(r.s("timeInSec"), 0);
        return o("AudioBio", me.bio, "timeInSec", String.valueOf(me.bioTime));
    }

    /** Going public lets every waiting request in. */
    private JSONObject setPrivacy(User me, Req r) {
        me.privacy = "2".equals(r.s("Privacy_ID")) ? 2 : 1;
        if (me.privacy == 1)
            for (Follow f : new ArrayList<>(follows))
                if (f.followed == me.id && !f.approved)
                    handleRequest(me, users.get(f.follower), true);
        return ok();
    }

    // ---- posts ----

    private JSONArray feed(User me, Req r) {
        List<Post> list = newest(p -> (p.owner == me.id || follows(me.id, p.owner)) && visible(me, p));
        return page(list, r, "lastIndex", p -> p.id, true, p -> postJson(p, me));
    }

    /** Liked public posts of people the viewer does not follow yet. */
    private JSONArray suggestedPosts(User me) {
        List<Post> list = newest(p -> p.base == 0 && visible(me, p) && users.get(p.owner).privacy == 1
                && (me == null || p.owner != me.id && !follows(me.id, p.owner)));
        list.sort(Comparator.comparingInt(p -> -likeCount(p)));
        JSONArray out = new JSONArray();
        list.stream().limit(3).forEach(p -> out.put(postJson(p, me)));
        return out;
    }

    private JSONArray customerPosts(User me, User u, Req r) {
        if (u == null)
            throw new ApiError(NOT_FOUND);
        return page(newest(p -> p.owner == u.id && visible(me, p)), r, "lastIndex", p -> p.id, true, p -> postJson(p, me));
    }

    private JSONArray singlePost(User me, String id) {
        Post p = posts.get(num(id, 0));
        if (p == null || !visible(me, p))
            return new JSONArray().put(o("Spks_ID", id, "isHidden", true));
        return new JSONArray().put(postJson(p, me));
    }

    /** The hashtag as clicked ("#name|id"), as searched ("#name|-1") or plain. */
    private JSONArray hashtagPosts(User me, Req r) {
        String name = r.s("hashtag").replaceFirst("^#", "").replaceFirst("\\|.*$", "").toLowerCase(Locale.ROOT);
        Tag tag = tags.get(name);
        if (tag == null)
            return new JSONArray();
        return page(newest(p -> p.tags.contains(tag.id) && visible(me, p)), r, "lastIndex", p -> p.id, true, p -> postJson(p, me));
    }

    private JSONObject play(User me, String id) {
        Post p = orig(post(id));
        if (!visible(me, p))
            throw new ApiError(NOT_FOUND);
        p.plays++;
        return o("spkUrlToPlay", p.audio);
    }

    private JSONObject newPost(User me, Req r) {
        Upload audio = r.files.get("postaudiofile");
        if (audio == null)
            throw new ApiError(BAD_REQUEST);
        Post p = new Post();
        p.id = ++seq;
        p.owner = me.id;
        p.created = System.currentTimeMillis();
        p.timeSec = (int) Math.ceil(dbl(r.s("spkTimeSec"))); // the recorder sends seconds as "13.0"
        p.effect = num(r.s("effectType_ID"), 0);
        p.audio = store(audio);
        p.image = r.files.containsKey("postimagefile") ? store(r.files.get("postimagefile")) : r.s("spkImagePath");
        p.text = tagText(r.s("spkDescriptionAndTags"), p.tags);
        p.type = category(p.tags);
        posts.put(p.id, p);
        act(106, me.id, 0, p.id);
        for (int tagged : mentions(p.text))
            act(13, me.id, tagged, p.id);
        return o("Spks_ID", String.valueOf(p.id), "spkUrl", p.audio, "effectType_ID", p.effect);
    }

    private JSONArray repost(User me, Req r) {
        Post original = orig(post(r.s("BaseSpk")));
        if (!visible(me, original))
            throw new ApiError(NOT_FOUND);
        Post p = new Post();
        p.id = ++seq;
        p.owner = me.id;
        p.base = original.id;
        p.created = System.currentTimeMillis();
        p.text = tagText(r.s("RepostDescriptionAndTags"), p.tags);
        posts.put(p.id, p);
        act(16, me.id, original.owner, original.id);
        for (int tagged : mentions(p.text))
            act(13, me.id, tagged, p.id);
        return new JSONArray().put(o("RepostSpks_ID", String.valueOf(p.id)));
    }

    /** Deletes the viewer's own post (with its reposts), or else the viewer's repost of it. */
    private JSONObject deletePost(User me, String id) {
        Post p = post(id);
        if (p.owner == me.id) {
            p.deleted = true;
            return ok();
        }
        for (Post q : posts.values())
            if (q.base == p.id && q.owner == me.id)
                q.deleted = true;
        return ok();
    }

    private JSONObject postImage(User me, Req r) {
        Post p = post(r.s("spks_ID"));
        if (p.owner != me.id)
            throw new ApiError(NOT_ALLOWED);
        return o("uploadedImgPath", p.image = store(file(r, "file")));
    }

    private JSONArray recordImages() {
        JSONArray out = new JSONArray();
        for (int i = 1; i <= seed.optJSONArray("stockImages").length(); i++)
            out.put(o("ImagePath", stockUrl(i)));
        return out;
    }

    private JSONObject share(User me, Req r) {
        Post p = orig(post(r.s("spks_ID")));
        act(15, me.id, p.owner, p.id);
        return ok();
    }

    // ---- comments and likes ----

    private JSONArray comments(User me, Req r) {
        Post p = orig(post(r.s("spk_ID")));
        if (!visible(me, p))
            return new JSONArray();
        // oldest first, as a conversation reads: the app scrolls to the end for the newest
        List<Comment> list = comments.stream().filter(c -> c.post == p.id && !hidden(me, c.owner)).collect(Collectors.toList());
        return page(list, r, "lastIndex", c -> c.id, false, c -> {
            User u = users.get(c.owner);
            return o("SpkComments_ID", String.valueOf(c.id), "Customers_ID", String.valueOf(u.id), "Nickname", u.nickname,
                    "UniqueName", u.unique, "Gender_ID", u.gender, "ProfilePicturePath", u.pic, "CommentType", c.type,
                    "Comment", c.text, "CommentTime", c.timeSec, "DateAdded", date("MM/dd/yyyy HH:mm:ss", c.created));
        });
    }

    private JSONObject comment(User me, Req r) {
        Post p = orig(post(r.s("spk_ID")));
        if (!visible(me, p) || blocked(me.id, p.owner))
            throw new ApiError(NOT_ALLOWED);
        Comment c = new Comment();
        c.id = ++seq;
        c.post = p.id;
        c.owner = me.id;
        c.created = System.currentTimeMillis();
        if ("Audio".equalsIgnoreCase(r.s("commentType"))) {
            c.type = "Audio";
            c.text = store(file(r, "Audiofile"));
            c.timeSec = num(r.s("timeInSec"), 0);
        } else {
            c.type = "Text";
            c.text = tagText(r.p.getOrDefault("comment", ""), null);
            if (c.text.trim().isEmpty())
                throw new ApiError(BAD_REQUEST);
        }
        comments.add(c);
        act(8, me.id, p.owner, p.id);
        if (c.type.equals("Text"))
            for (int tagged : mentions(c.text))
                act(14, me.id, tagged, p.id);
        return o("Success", "1");
    }

    /** Its writer, or the owner of the post, may delete a comment. */
    private JSONObject deleteComment(User me, Req r) {
        int id = num(r.s("spkComment_ID"), 0);
        comments.removeIf(c -> c.id == id && (c.owner == me.id || posts.get(c.post).owner == me.id));
        return ok();
    }

    private JSONObject like(User me, String id, boolean on) {
        Post p = orig(post(id));
        Like existing = likes.stream().filter(l -> l.post == p.id && l.owner == me.id).findFirst().orElse(null);
        if (on && existing == null && visible(me, p)) {
            Like l = new Like();
            l.id = ++seq;
            l.post = p.id;
            l.owner = me.id;
            likes.add(l);
            act(6, me.id, p.owner, p.id);
        } else if (!on && existing != null) {
            likes.remove(existing);
            acts.removeIf(a -> a.type == 6 && a.actor == me.id && a.post == p.id);
        }
        return ok();
    }

    private JSONArray likers(User me, Req r) {
        Post p = orig(post(r.s("spk_ID")));
        List<Like> list = likes.stream().filter(l -> l.post == p.id && !hidden(me, l.owner)).collect(Collectors.toList());
        Collections.reverse(list);
        return page(list, r, "lastIndex", l -> l.id, true, l -> put(userRow(me, users.get(l.owner)), "SpkLikes_ID", String.valueOf(l.id)));
    }

    // ---- follows, requests, blocks ----

    /** A private account gets a request on the waiting list, a public one a follower. */
    private JSONObject follow(User me, User u) {
        if (u == null || u == me || blocked(me.id, u.id))
            throw new ApiError(NOT_ALLOWED);
        if (followRecord(me.id, u.id) != null)
            return ok();
        Follow f = new Follow();
        f.id = ++seq;
        f.follower = me.id;
        f.followed = u.id;
        f.approved = u.privacy == 1;
        follows.add(f);
        act(f.approved ? 4 : 1, me.id, u.id, 0);
        return ok();
    }

    private JSONObject unfollow(User me, User u) {
        if (u != null) {
            follows.removeIf(f -> f.follower == me.id && f.followed == u.id);
            acts.removeIf(a -> a.type == 1 && a.actor == me.id && a.target == u.id);
        }
        return ok();
    }

    private JSONArray waitingList(User me, Req r) {
        List<Follow> list = follows.stream().filter(f -> f.followed == me.id && !f.approved).collect(Collectors.toList());
        Collections.reverse(list);
        return page(list, r, "lastIndex", f -> f.id, true, f -> put(userRow(me, users.get(f.follower)), "FollowingCustomer_ID", String.valueOf(f.follower)));
    }

    private JSONArray handleRequest(User me, User requester, boolean accept) {
        Follow f = requester == null ? null : followRecord(requester.id, me.id);
        if (f != null && !f.approved) {
            acts.removeIf(a -> a.type == 1 && a.actor == requester.id && a.target == me.id);
            if (accept) {
                f.approved = true;
                act(3, me.id, requester.id, 0);
            } else
                follows.remove(f);
        }
        return new JSONArray();
    }

    private JSONArray followList(User me, Req r, User u, boolean followersOf) {
        if (u == null)
            throw new ApiError(NOT_FOUND);
        List<Follow> list = follows.stream().filter(f -> f.approved && (followersOf ? f.followed : f.follower) == u.id
                && !hidden(me, followersOf ? f.follower : f.followed)).collect(Collectors.toList());
        Collections.reverse(list);
        return page(list, r, "lastIndex", f -> f.id, true,
                f -> put(userRow(me, users.get(followersOf ? f.follower : f.followed)), "FollowingFollowed_ID", String.valueOf(f.id)));
    }

    /** Blocking ends the follows both ways. */
    private JSONObject block(User me, User u, boolean on) {
        if (u == null || u == me)
            throw new ApiError(NOT_ALLOWED);
        if (on) {
            blocks.add(me.id + ">" + u.id);
            follows.removeIf(f -> f.follower == me.id && f.followed == u.id || f.follower == u.id && f.followed == me.id);
        } else
            blocks.remove(me.id + ">" + u.id);
        return ok();
    }

    // ---- activities ----

    private void act(int type, int actor, int target, int post) {
        Act a = new Act();
        a.id = ++seq;
        a.type = type;
        a.actor = actor;
        a.target = target;
        a.post = post;
        a.created = System.currentTimeMillis();
        acts.add(a);
        push(a);
    }

    /**
     * What the push service would deliver to the target's device, when it registered (job of
     * UpdateNotificationSecret) and keeps this kind of notification on: the data that opens the
     * post, the actor's profile or the requests.
     */
    private void push(Act a) {
        User to = users.get(a.target), from = users.get(a.actor);
        String kind = a.type == 6 ? "1" : a.type == 8 ? "2" : a.type == 4 || a.type == 3 ? "3" : a.type == 1 ? "4" : a.type == 13 || a.type == 14 ? "5" : null;
        if (to == null || kind == null || to.pushSecret.isEmpty() || to.pushPlayer.isEmpty() || Boolean.FALSE.equals(to.push.get(kind)))
            return;
        JSONObject data = a.post != 0 ? o("Source", "2", "Action", 2, "Spk_ID", String.valueOf(orig(posts.get(a.post)).id))
                : o("Source", "2", "Action", a.type == 1 ? 1 : 4, "TargetUID", String.valueOf(from.id));
        String[] says = {"has requested to follow you", "", "approved your follow request", "started following you", "", "likes your post",
                "", "commented on your post", "", "", "", "", "tagged you in a post", "tagged you in a comment"};
        pushes.add(o("player", to.pushPlayer, "alert", from.nickname + " " + says[a.type - 1], "data", data));
    }

    List<JSONObject> pushesTo(String player) {
        synchronized (this) {
            return pushes.stream().filter(j -> j.optString("player").equals(player)).collect(Collectors.toList());
        }
    }

    /** Whether something happened to u since u last opened "You". */
    private boolean newActivities(User u) {
        return acts.stream().anyMatch(a -> a.id > u.seenAct && a.target == u.id && a.actor != u.id && a.type != 106 && !hidden(u, a.actor));
    }

    /**
     * "You": what others did to the viewer, under the pending follow requests (on the first page:
     * one row, or for several one row that opens the list). "Circles": what the people the viewer
     * follows did to others (a follow becomes 101, a like 103, a comment 105, a new post 106).
     * Three or more people doing one thing to the viewer or one post make one row, which names two
     * "and N others": followers 5, likes 7, comments 9 ("You"), comments 18 ("Circles"); two or
     * more follows of one user make one row too (102).
     */
    private JSONArray activities(User me, Req r, boolean you) {
        Map<String, List<Act>> groups = new LinkedHashMap<>();
        List<Act> requests = new ArrayList<>();
        for (int i = acts.size() - 1; i >= 0; i--) {
            Act a = acts.get(i);
            int type = you ? a.type : circleType(a.type);
            if (a.actor == me.id || hidden(me, a.actor) || a.post != 0 && !visible(me, posts.get(a.post)))
                continue;
            if (you && a.type == 1 && a.target == me.id)
                requests.add(a);
            else if (you ? a.target == me.id && a.type != 106 : a.target != me.id && follows(me.id, a.actor) && type != 0)
                groups.computeIfAbsent(type == 4 ? "4" : type == 101 ? "101:" + a.actor : type == 6 || type == 8 || type == 105 ? type + ":" + a.post : "#" + a.id,
                        k -> new ArrayList<>()).add(a);
        }
        List<List<Act>> rows = new ArrayList<>();
        for (List<Act> g : groups.values()) {
            if (g.stream().mapToInt(a -> you || a.type != 4 ? a.actor : a.target).distinct().count() > (you || g.get(0).type != 4 ? 2 : 1))
                rows.add(g);
            else
                for (Act a : g)
                    rows.add(Collections.singletonList(a));
        }
        rows.sort(Comparator.comparingInt(g -> -g.get(0).id));
        JSONArray out = page(rows, r, "LastRowID", g -> g.get(0).id, true, g -> activityJson(me, g, you));
        if (!you || num(r.s("LastRowID"), -1) > 0)
            return out;
        me.seenAct = seq;
        JSONArray first = new JSONArray();
        if (!requests.isEmpty())
            first.put(activityJson(me, requests, true));
        for (int i = 0; i < out.length(); i++)
            first.put(out.opt(i));
        return first;
    }

    private static int circleType(int type) {
        return type == 4 ? 101 : type == 6 ? 103 : type == 8 ? 105 : type == 106 ? 106 : 0;
    }

    /** One row: an activity, or a group (newest first) with the first two of its people and the rest's count. */
    private JSONObject activityJson(User me, List<Act> g, boolean you) {
        Act a = g.get(0);
        int single = you ? a.type : circleType(a.type);
        int type = g.size() == 1 ? single : single == 1 ? 2 : single == 4 ? 5 : single == 101 ? 102 : single == 6 ? 7 : single == 8 ? 9 : 18;
        User actor = users.get(a.actor), target = users.get(a.target);
        JSONObject v = o("uid", String.valueOf(actor.id), "nickname", actor.nickname, "gender_ID", actor.gender, "pic", actor.pic,
                "activityFrom", String.valueOf(actor.id), "alreadyFollowing", alreadyFollowing(me, actor),
                "privacy_ID", String.valueOf(actor.privacy), "alreadyApproved", alreadyApproved(me, actor));
        if (a.post != 0) {
            Post p = orig(posts.get(a.post));
            put(v, "spkID", String.valueOf(p.id));
            put(v, "spkTypeID", String.valueOf(p.type));
        }
        if (target != null) {
            put(v, "postOwnerUid", String.valueOf(target.id));
            put(v, "postOwnerNickname", target.nickname);
            put(v, "list", new JSONArray().put(mini(actor)).put(mini(target)));
        }
        if (g.size() > 1) {
            List<User> who = g.stream().map(x -> users.get(type == 102 ? x.target : x.actor)).distinct().collect(Collectors.toList());
            put(v, "list", new JSONArray().put(mini(who.get(0))).put(mini(who.get(1))));
            put(v, "others", String.valueOf(type == 102 ? who.size() : who.size() - 2));
        }
        return o("activityID", String.valueOf(a.id), "activityType_ID", type,
                "dateAdded", date("MM/dd/yyyy hh:mm:ss aa", a.created), "Customers_ID", String.valueOf(actor.id), "activityValue", v);
    }

    private static JSONObject mini(User u) {
        return o("uid", String.valueOf(u.id), "nickname", u.nickname, "gender_ID", u.gender, "pic", u.pic);
    }

    // ---- discover, search, lists ----

    /** Everyone but the viewer, most followed first. */
    private List<User> popular(User me) {
        List<User> list = users.values().stream().filter(u -> me == null || u != me && !hidden(me, u.id)).collect(Collectors.toList());
        list.sort(Comparator.comparingInt((User u) -> -followers(u.id).size()).thenComparingInt(u -> -postCount(u.id)));
        return list;
    }

    /** Those the viewer does not follow, most followed by the viewer's followings first. */
    private List<User> peopleYouMayKnow(User me) {
        List<User> list = popular(me).stream().filter(u -> me == null || followRecord(me.id, u.id) == null).collect(Collectors.toList());
        if (me != null) {
            Set<Integer> mine = followings(me.id);
            list.sort(Comparator.comparingInt((User u) -> -(int) followers(u.id).stream().filter(mine::contains).count()
                    - (follows(u.id, me.id) ? 1 : 0)));
        }
        return list;
    }

    /** The short block (r == null: first ten) or a page of the full list, ranked 1, 2, ... */
    private JSONArray rankedRows(User me, List<User> list, String key, Req r) {
        List<Integer> ranks = new ArrayList<>();
        for (int i = 1; i <= list.size(); i++)
            ranks.add(i);
        Req req = r != null ? r : new Req();
        if (r == null)
            req.p.put("numOfRows", "10");
        return page(ranks, req, "lastIndex", i -> i, false, i -> put(userRow(me, list.get(i - 1)), key, String.valueOf(i)));
    }

    private JSONArray editorsChoice(User me) {
        JSONArray out = new JSONArray();
        for (User u : popular(me).stream().filter(u -> postCount(u.id) > 0).limit(5).collect(Collectors.toList()))
            out.put(o("Type", 1, "ID", String.valueOf(u.id), "Nickname", u.nickname, "Hashtag", "",
                    "Value", u.pic.isEmpty() ? stockUrl(u.id) : u.pic, "PicType_ID", 1, "AlreadyFollowing", alreadyFollowing(me, u),
                    "Privacy_ID", String.valueOf(u.privacy), "AlreadyApproved", alreadyApproved(me, u)));
        for (Tag t : topTags(me, 3))
            out.put(o("Type", 2, "ID", String.valueOf(t.id), "Nickname", "", "Hashtag", t.name, "Value", stockUrl(t.id), "PicType_ID", 2));
        return out;
    }

    /** Voices with posts, busy hashtags, the recording prompts, the list pages and the links, numbered by Order. */
    private JSONArray discover(User me, Req r) {
        List<JSONObject> items = new ArrayList<>();
        for (User u : popular(me))
            if (postCount(u.id) > 0 && canSee(me, u.id))
                items.add(pics(o("DiscoverType_ID", 1, "Customer_ID", String.valueOf(u.id)),
                        newest(p -> p.owner == u.id && visible(me, p)), u.pic.isEmpty() ? stockUrl(u.id) : u.pic));
        for (Tag t : topTags(me, 20))
            items.add(pics(o("DiscoverType_ID", 2, "HashtagName", t.name, "Hashtag_ID", String.valueOf(t.id)),
                    newest(p -> p.tags.contains(t.id) && visible(me, p)), stockUrl(t.id)));
        JSONArray topics = seed.optJSONArray("recordingTopics");
        for (int i = 0; i < topics.length(); i++)
            items.add(pics(o("DiscoverType_ID", 3, "Hashtags", topics.optJSONObject(i).optString("RecordingHashtagText")),
                    new ArrayList<>(), stockUrl(i + 1)));
        JSONArray pages = seed.optJSONArray("listPages");
        for (int i = 0; i < pages.length(); i++)
            items.add(pics(o("DiscoverType_ID", 4, "ListPage_ID", pages.optJSONObject(i).optString("ListPage_ID"),
                    "ListPageHeader", pages.optJSONObject(i).optString("ListPageHeader")), new ArrayList<>(), stockUrl(i + 2)));
        JSONArray links = seed.optJSONArray("discoverLinks");
        for (int i = 0; i < links.length(); i++)
            items.add(pics(o("DiscoverType_ID", 5, "ExternalLink", links.optString(i)), new ArrayList<>(), stockUrl(i + 4)));
        List<Integer> order = new ArrayList<>();
        for (int i = 1; i <= items.size(); i++)
            order.add(i);
        return page(order, r, "lastIndex", i -> i, false, i -> put(items.get(i - 1), "Order", String.valueOf(i)));
    }

    /** PicSmall1..3 and PicLarge1..3 from the newest post images, else the fallback. */
    private static JSONObject pics(JSONObject item, List<Post> list, String fallback) {
        List<String> images = list.stream().map(p -> p.image).filter(s -> !s.isEmpty()).distinct().limit(3).collect(Collectors.toList());
        if (images.isEmpty())
            images.add(fallback);
        for (int i = 0; i < images.size(); i++) {
            put(item, "PicSmall" + (i + 1), images.get(i));
            put(item, "PicLarge" + (i + 1), images.get(i));
        }
        return item;
    }

    private JSONArray listPage(User me, String id) {
        JSONArray pages = seed.optJSONArray("listPages"), out = new JSONArray();
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (!page.optString("ListPage_ID").equals(id))
                continue;
            if ("hashtags".equals(page.optString("kind")))
                for (Tag t : topTags(me, 20))
                    out.put(o("ListPagesTypes_ID", 2, "Title", "#" + t.name, "SubTitle", tagCount(me, t) + " posts",
                            "CallToAction", "Record", "ImgPath", stockUrl(t.id), "HashtagName", t.name,
                            "Hashtag_ID", String.valueOf(t.id), "Hashtags", "#" + t.name));
            else
                for (User u : popular(me).stream().limit(20).collect(Collectors.toList()))
                    out.put(o("ListPagesTypes_ID", 1, "Title", u.nickname, "SubTitle", u.unique, "CallToAction", "Listen",
                            "ImgPath", u.pic, "Customer_ID", String.valueOf(u.id), "Customers_ID", String.valueOf(u.id)));
        }
        return out;
    }

    /**
     * Users and hashtags matching the query ("@" only users, "#" only hashtags). Discover's
     * search box reads lower-case keys, the editors' mention and hashtag list capitalised ones.
     */
    private JSONArray search(User me, String val, boolean editor) {
        String q = val.replaceFirst("^[@#]", "").toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        if (q.isEmpty())
            return out;
        if (!val.startsWith("#"))
            for (User u : popular(me))
                if (u.nickname.toLowerCase(Locale.ROOT).contains(q) || u.unique.toLowerCase(Locale.ROOT).contains(q))
                    out.put(editor
                            ? o("ResultType", 1, "ResultValue", u.nickname, "UniqueName", u.unique, "ResultID", String.valueOf(u.id),
                            "ProfilePicturePath", u.pic, "Gender_ID", String.valueOf(u.gender), "Stared", false, "Verified", false)
                            : o("resultType", 1, "resultValue", u.nickname, "resultID", String.valueOf(u.id), "uniqueName", u.unique,
                            "profilePicturePath", u.pic, "gender_ID", String.valueOf(u.gender), "stared", 0, "verified", 0));
        if (!val.startsWith("@"))
            for (Tag t : tags.values())
                if (t.name.contains(q))
                    out.put(editor
                            ? o("ResultType", 2, "ResultValue", t.name, "UniqueName", "", "ResultID", String.valueOf(t.id))
                            : o("resultType", 2, "resultValue", t.name, "resultID", String.valueOf(t.id), "uniqueName", "",
                            "resultCount", tagCount(me, t)));
        return out;
    }

    /**
     * Members whose e-mail appears in the uploaded contacts ([{"Name", "Phones", "Emails"}], kept
     * for the later pages), each under the name the contact has in the address book.
     */
    private JSONArray contactFriends(User me, Req r) {
        if (!r.s("contacts").isEmpty())
            me.contacts = r.s("contacts");
        List<User> found = new ArrayList<>();
        List<String> names = new ArrayList<>();
        JSONArray contacts;
        try {
            contacts = new JSONArray(me.contacts.isEmpty() ? "[]" : me.contacts);
        } catch (JSONException e) {
            throw new ApiError(BAD_REQUEST);
        }
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            JSONArray emails = contact == null ? null : contact.optJSONArray("Emails");
            for (int k = 0; emails != null && k < emails.length(); k++) {
                User u = byEmail(emails.optString(k));
                if (u != null && u != me && !found.contains(u) && !hidden(me, u.id)) {
                    found.add(u);
                    names.add(contact.optString("Name"));
                }
            }
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= found.size(); i++)
            ids.add(i);
        return page(ids, r, "lastIndex", i -> i, false, i -> put(put(userRow(me, found.get(i - 1)), "Contacts_ID", String.valueOf(i)), "Name", names.get(i - 1)));
    }

    /**
     * Friend lists are kept by Facebook and Twitter, hosts these machines lack: here every other
     * member who signed up with that network counts as a friend, once the app sends the user's id
     * and token there.
     */
    private JSONArray socialFriends(User me, Req r, boolean facebook) {
        if (valid(r.s(facebook ? "FBID" : "TwitterID")).isEmpty() || valid(r.s(facebook ? "FBToken" : "TwitterToken")).isEmpty())
            throw new ApiError(BAD_REQUEST);
        List<User> found = users.values().stream().filter(u -> u != me && !(facebook ? u.fbId : u.twId).isEmpty() && !hidden(me, u.id))
                .collect(Collectors.toList());
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= found.size(); i++)
            ids.add(i);
        String net = facebook ? "FB_" : "Twitter_";
        return page(ids, r, "LastIndex", i -> i, false, i -> {
            User u = found.get(i - 1);
            JSONObject row = put(userRow(me, u), facebook ? "FacebookFriends_ID" : "TwitterFriends_ID", String.valueOf(i));
            put(put(row, net + "Name", u.nickname), net + "PicPath", u.pic);
            return facebook ? row : put(row, "Twitter_ScreenName", u.unique.replace("@", ""));
        });
    }

    private List<Tag> topTags(User me, int limit) {
        return tags.values().stream().filter(t -> tagCount(me, t) > 0).sorted(Comparator.comparingInt(t -> -tagCount(me, t)))
                .limit(limit).collect(Collectors.toList());
    }

    private int tagCount(User me, Tag t) {
        return (int) posts.values().stream().filter(p -> p.tags.contains(t.id) && visible(me, p)).count();
    }

    // ---- JSON of posts and users ----

    /** A post as the feeds read it; a repost carries its original under the "Base" keys. */
    private JSONObject postJson(Post p, User me) {
        Post op = orig(p);
        User owner = users.get(op.owner), poster = users.get(p.owner);
        String pre = p.base != 0 ? "Base" : "";
        JSONObject j = o("Spks_ID", String.valueOf(p.id), "IsRepost", p.base != 0, "SpkType_ID", String.valueOf(op.type),
                "SpkSubType_ID", 0, "SpkTimeSec", op.timeSec, "SpkDescriptionAndTags", op.text, "NumOfHearingSpk", op.plays,
                "Privacy_ID", owner.privacy, "Lifetime", 0, "DefaultImg", 1 + op.id % 10, "isHidden", false, "AlreadyFollowing", alreadyFollowing(me, owner),
                "Nickname", poster.nickname, "Customers_ID", String.valueOf(poster.id), "ProfilePicturePath", poster.pic,
                "Gender_ID", poster.gender, "SpkDateAdded", "/Date(" + p.created + ")/");
        if (p.base != 0) {
            put(j, "Repost_Spks_ID", String.valueOf(p.id));
            put(j, "RepostDescriptionAndTags", p.text);
            put(j, "BaseSpks_ID", String.valueOf(op.id));
            put(j, "BaseNickname", owner.nickname);
            put(j, "BaseCustomers_ID", String.valueOf(owner.id));
            put(j, "BaseProfilePicturePath", owner.pic);
            put(j, "BaseGender_ID", owner.gender);
            put(j, "BaseSpkDateAdded", "/Date(" + op.created + ")/");
        }
        List<Like> ls = likes.stream().filter(l -> l.post == op.id).collect(Collectors.toList());
        List<Comment> cs = comments.stream().filter(c -> c.post == op.id).collect(Collectors.toList());
        put(j, pre + "ImagePath", op.image);
        put(j, pre + "NumOfComments", cs.size());
        put(j, pre + "NumOfLikes", ls.size());
        put(j, pre + "AlreadyLiked", me != null && ls.stream().anyMatch(l -> l.owner == me.id));
        put(j, pre + "Stared", false);
        put(j, pre + "Verified", false);
        put(j, "NumOfLikesToShow", Math.min(3, ls.size()));
        for (int i = 0; i < Math.min(3, ls.size()); i++)
            put(j, pre + "Like" + (i + 1) + "NickName", users.get(ls.get(ls.size() - 1 - i).owner).nickname);
        put(j, pre + "NumOfCommentsToShow", Math.min(3, cs.size()));
        for (int i = 0; i < Math.min(3, cs.size()); i++) {
            Comment c = cs.get(cs.size() - 1 - i);
            String k = pre + "Comment" + (i + 1);
            put(j, k, c.text);
            put(j, k + "Customer_ID", String.valueOf(c.owner));
            put(j, k + "NickName", users.get(c.owner).nickname);
            put(j, k + "Type", c.type.toLowerCase(Locale.ROOT));
            put(j, k + "Time", String.valueOf(c.timeSec));
        }
        return j;
    }

    private JSONObject userRow(User me, User u) {
        return o("Customers_ID", String.valueOf(u.id), "Customer_ID", String.valueOf(u.id), "Nickname", u.nickname,
                "UniqueName", u.unique, "Gender_ID", u.gender, "ProfilePicturePath", u.pic, "AlreadyFollowing", alreadyFollowing(me, u),
                "Privacy_ID", String.valueOf(u.privacy), "AlreadyApproved", alreadyApproved(me, u), "Stared", false, "Verified", false);
    }

    // ---- rules ----

    private Follow followRecord(int follower, int followed) {
        return follows.stream().filter(f -> f.follower == follower && f.followed == followed).findFirst().orElse(null);
    }

    private boolean follows(int follower, int followed) {
        Follow f = followRecord(follower, followed);
        return f != null && f.approved;
    }

    private Set<Integer> followers(int id) {
        return follows.stream().filter(f -> f.approved && f.followed == id).map(f -> f.follower).collect(Collectors.toSet());
    }

    private Set<Integer> followings(int id) {
        return follows.stream().filter(f -> f.approved && f.follower == id).map(f -> f.followed).collect(Collectors.toSet());
    }

    private String alreadyFollowing(User me, User u) {
        return me != null && follows(me.id, u.id) ? "yes" : "no";
    }

    private String alreadyApproved(User me, User u) {
        Follow f = me == null ? null : followRecord(me.id, u.id);
        return f == null ? "-1" : f.approved ? "1" : "0";
    }

    private boolean blocked(int a, int b) {
        return blocks.contains(a + ">" + b) || blocks.contains(b + ">" + a);
    }

    /** Someone the viewer blocked or is blocked by. */
    private boolean hidden(User me, int other) {
        return me != null && blocked(me.id, other);
    }

    /** A private account shows its posts to itself and its approved followers only. */
    private boolean canSee(User me, int owner) {
        if (me != null && (me.id == owner || follows(me.id, owner)))
            return !hidden(me, owner);
        return users.get(owner).privacy == 1 && !hidden(me, owner);
    }

    private boolean visible(User me, Post p) {
        Post op = orig(p);
        return !p.deleted && !op.deleted && canSee(me, p.owner) && canSee(me, op.owner)
                && (me == null || !reports.contains(me.id + ">" + op.id));
    }

    private List<Post> newest(Predicate<Post> filter) {
        List<Post> list = posts.values().stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private int postCount(int owner) {
        return (int) posts.values().stream().filter(p -> p.owner == owner && !p.deleted && !orig(p).deleted).count();
    }

    private int likeCount(Post p) {
        return (int) likes.stream().filter(l -> l.post == p.id).count();
    }

    private Post post(String id) {
        Post p = posts.get(num(id, 0));
        if (p == null || p.deleted)
            throw new ApiError(NOT_FOUND);
        return p;
    }

    private Post orig(Post p) {
        return p.base == 0 ? p : posts.get(p.base);
    }

    /** The first category whose name is one of the post's hashtags, else the first category. */
    private int category(Set<Integer> tagIds) {
        String first = null;
        for (int n = 1; n <= 12; n++) {
            String[] c = config.optString("Category" + n + "IdNameColor").split("\\|");
            if (first == null)
                first = c[0];
            Tag t = tags.get(c[1].toLowerCase(Locale.ROOT));
            if (t != null && tagIds.contains(t.id))
                return num(c[0], 1);
        }
        return num(first, 1);
    }

    /**
     * Stores "#tag" words as "#tag|id" (the form the app renders), registering new hashtags;
     * "@Name|id" mentions pass unchanged.
     */
    private String tagText(String text, Set<Integer> into) {
        Matcher m = Pattern.compile("#([^\\s#|@]+)(\\|-?\\d*)?").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1).toLowerCase(Locale.ROOT);
            Tag t = tags.get(name);
            if (t == null) {
                t = new Tag();
                t.id = ++seq;
                t.name = name;
                tags.put(name, t);
            }
            if (into != null)
                into.add(t.id);
            m.appendReplacement(out, Matcher.quoteReplacement("#" + m.group(1) + "|" + t.id));
        }
        m.appendTail(out);
        return out.toString();
    }

    private Set<Integer> mentions(String text) {
        Set<Integer> ids = new HashSet<>();
        Matcher m = Pattern.compile("@\\S+?\\|(\\d+)").matcher(text);
        while (m.find())
            if (users.containsKey(num(m.group(1), 0)))
                ids.add(num(m.group(1), 0));
        return ids;
    }

    // ---- look-ups ----

    private User user(String id) {
        return users.get(num(id, 0));
    }

    private User byEmail(String email) {
        return email.isEmpty() ? null : users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private User byUnique(String name) {
        String n = "@" + name.trim().replaceFirst("^@", "");
        return n.length() < 2 ? null : users.values().stream().filter(u -> u.unique.equalsIgnoreCase(n)).findFirst().orElse(null);
    }

    private User bySocial(String type, String id) {
        if (valid(id).isEmpty())
            return null;
        return users.values().stream().filter(u -> id.equals("1".equals(type) ? u.fbId : u.twId)).findFirst().orElse(null);
    }

    // ---- files and pages ----

    private static Upload file(Req r, String part) {
        Upload u = r.files.get(part);
        if (u == null || u.data.length == 0)
            throw new ApiError(BAD_REQUEST);
        return u;
    }

    /** Keeps an upload and returns its URL on this server, ending in the upload's extension. */
    private String store(Upload u) {
        int dot = u.filename.lastIndexOf('.');
        String ext = dot >= 0 ? u.filename.substring(dot).toLowerCase(Locale.ROOT).replaceAll("[^.a-z0-9]", "") : "";
        byte[] d = u.data;
        if (ext.length() < 2) // no extension given: tell audio and images apart by their first bytes
            ext = d.length > 1 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 ? ".jpg" : d.length > 0 && (d[0] & 0xff) == 0x89 ? ".png" : ".mp3";
        String name = ++seq + ext;
        files.put(name, u.data);
        return base + "/files/" + name;
    }

    synchronized byte[] file(String name) {
        return files.get(name);
    }

    private String stockUrl(int n) {
        return base + "/stock/" + (1 + (n - 1 + 1000000) % seed.optJSONArray("stockImages").length()) + ".jpg";
    }

    synchronized String stockColor(String number) {
        JSONArray colors = seed.optJSONArray("stockImages");
        return colors.optString((Math.max(1, num(number, 1)) - 1) % colors.length());
    }

    /** The public page that a shared link (LPPlayerLinkShort + post id) opens. */
    synchronized String sharePage(String rest) {
        Post p = posts.get(num(rest.replaceFirst("/.*$", ""), 0));
        if (p == null || !visible(null, p))
            return null;
        Post op = orig(p);
        return "<html><body><h3>" + html(users.get(op.owner).nickname) + "</h3><p>" + html(op.text.replaceAll("\\|-?\\d+", ""))
                + "</p><audio controls src=\"" + op.audio + "\"></audio></body></html>";
    }

    String terms() {
        return "<html><body>" + html(seed.optString("terms")) + "</body></html>";
    }

    // ---- small helpers ----

    private static JSONObject ok() {
        return o("success", true);
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONObject put(JSONObject j, String key, Object value) {
        try {
            j.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    /** One page of items (already in list order) after the cursor the app sends; "-1" starts. */
    private static <T> JSONArray page(List<T> items, Req r, String cursorKey, ToIntFunction<T> key, boolean desc, Function<T, JSONObject> row) {
        int n = num(r.s("numOfRows"), 20), cursor = num(r.s(cursorKey), -1);
        JSONArray out = new JSONArray();
        for (T t : items) {
            int k = key.applyAsInt(t);
            if (cursor > 0 && (desc ? k >= cursor : k <= cursor))
                continue;
            if (out.length() >= n)
                break;
            out.put(row.apply(t));
        }
        return out;
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String valid(String socialId) {
        return socialId == null || socialId.equals("-1") ? "" : socialId.trim();
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String date(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String birthday(String yyyyMmDd) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "/Date(" + f.parse(yyyyMmDd).getTime() + ")/";
        } catch (Exception e) {
            return null;
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String line) {
        System.out.println("[server] " + line);
    }
}
