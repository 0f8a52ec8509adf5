package com.valrivex;

/**
 * Keys of intent extras and of the post JSON. Where FeedTab holds a key of the same meaning, the
 * value is FeedTab's, so that what one screen puts another reads.
 */
public class IntentExtras {
	public static final String customersIdKey = FeedTab.customersIdKey;
	public static final String defaultImgKey = FeedTab.defaultImgKey;
	public static final String imagePathKey = FeedTab.imagePathKey;
	public static final String isMyPostKey = FeedTab.isMyPostKey;
	public static final String isRepostKey = FeedTab.isRepostKey;
	public static final String postIndexKey = FeedTab.postIndexKey;
	public static final String privacyIdKey = FeedTab.privacyIdKey;
	public static final String repostSpksIdKey = FeedTab.repostSpksIdKey;
	public static final String spkDescriptionAndTagsKey = FeedTab.spkDescriptionAndTagsKey;
	public static final String spkTimeSecKey = FeedTab.spkTimeSecKey;
	public static final String spkTypeIdKey = FeedTab.spkTypeIdKey;
	public static final String spkTypeKey = FeedTab.spkTypeKey;
	public static final String spkUrlToPlayKey = FeedTab.spkUrlToPlayKey;
	public static final String spksIdKey = FeedTab.spksIdKey;
	/** The post's id, owner and owner's nickname, as the post options and the feed put them. */
	public static final String postIdKey = FeedTab.spksIdKey;
	public static final String ownerIdKey = FeedTab.customersIdKey;
	public static final String posterNameKey = FeedTab.nicknameKey;
	/** Keys of the reply to a new post: its id, audio URL and effect type. */
	public static final String spkIdKey = FeedTab.spksIdKey;
	public static final String spkUrlKey = "spkUrl";
	public static final String effectTypeKey = "effectType_ID";
}
